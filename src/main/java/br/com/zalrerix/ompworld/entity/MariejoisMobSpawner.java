/*
 * Spawns villagers and celestial dragons near players standing in Mariejois territory. It uses
 * MobBalanceConfig for every switch, cooldown, chance, cap, weight and radius, with a separate
 * profile for the Red Line part of that territory. tick gates each player by a per-player tick
 * deadline and then by a chance roll. spawnOne then checks how many of each kind are already
 * nearby, picks a kind by weight, finds a surface spot and spawns one mob there. forget and reset
 * drop deadlines for one player or for all.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns villagers and Celestial Dragons near players in Mariejois territory.
 */
public final class MariejoisMobSpawner
{
    private static final ResourceLocation VILLAGER = new ResourceLocation("minecraft", "villager");
    private static final ResourceLocation CELESTIAL_DRAGON = new ResourceLocation("mineminenomi", "celestial_dragon");

    private final Map<UUID, Integer> nextAttemptTick = new HashMap<>();

    public void reset()
    {
        this.nextAttemptTick.clear();
    }

    public void tick(ServerPlayer player)
    {
        // Attempts need both config switches on, the Level.f_46428_ dimension and Mariejois
        // territory, and they skip players for whom either m_7500_ or m_5833_ is true.
        if (!MobBalanceConfig.enabled() || !MobBalanceConfig.mariejoisSpawnsEnabled()
                || player.m_9236_().m_46472_() != Level.f_46428_ || player.m_7500_() || player.m_5833_()
                || !UniqueIslandCatalog.isMariejoisTerritory(player.m_146903_(), player.m_146907_())) {
            return;
        }

        int tick = player.f_8924_.m_129921_();
        int nextTick = this.nextAttemptTick.getOrDefault(player.m_20148_(), 0);
        if (tick < nextTick) {
            return;
        }

        // Whether the player stands on the Red Line part selects which config profile every later
        // value comes from.
        boolean inRedLine = isRedLineMariejois(player.m_146903_(), player.m_146907_());
        int cooldown = MobBalanceConfig.mariejoisCooldownTicks(inRedLine);
        // The random extra is bounded by half the cooldown, but never less than 20. For example, a
        // cooldown of 600 waits 600 to 899 ticks, and a cooldown of 10 waits 10 to 29 ticks.
        this.nextAttemptTick.put(player.m_20148_(), tick + cooldown + player.m_217043_().m_188503_(Math.max(20, cooldown / 2)));
        // A roll above the configured chance ends the attempt after the deadline has already
        // moved.
        if (player.m_217043_().m_188500_() > MobBalanceConfig.mariejoisAttemptChance(inRedLine)) {
            return;
        }

        spawnOne(player, inRedLine);
    }

    public void forget(UUID playerId)
    {
        this.nextAttemptTick.remove(playerId);
    }

    private void spawnOne(ServerPlayer player, boolean redLineTerritory)
    {
        ServerLevel level = player.m_284548_();
        // Each kind is allowed only while its count in the box around the player is below its cap,
        // and a kind at its cap gets weight 0 in pick.
        boolean villagerAllowed = nearby(level, player, VILLAGER) < MobBalanceConfig.mariejoisVillagerMaxNearby(redLineTerritory);
        boolean celestialAllowed = nearby(level, player, CELESTIAL_DRAGON) < MobBalanceConfig.mariejoisCelestialDragonMaxNearby(redLineTerritory);
        ResourceLocation id = pick(player.m_217043_(), villagerAllowed, celestialAllowed, redLineTerritory);
        if (id == null) {
            return;
        }

        EntityType<?> type = SpawnEntityTypes.find(id);
        if (type == null) {
            return;
        }

        BlockPos pos = findSpawnAnchor(player, player.m_217043_(), redLineTerritory);
        if (pos == null) {
            return;
        }

        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return;
        }
        // The mob is centred on the block top found by surface, with a random yaw.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_217043_().m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
        }
        level.m_7967_(entity);
    }

    private int nearby(ServerLevel level, ServerPlayer player, ResourceLocation id)
    {
        AABB area = AABB.m_165882_(player.m_20182_(), 192.0D, 96.0D, 192.0D);
        // Entities are matched by registry key, so a type with no key never counts; the box spans
        // 192, 96 and 192 blocks around the player's position.
        return level.m_6443_(Entity.class, area,
                entity -> id.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))).size();
    }

    private ResourceLocation pick(RandomSource random, boolean villagerAllowed, boolean celestialAllowed, boolean redLineTerritory)
    {
        // This is a weighted draw over the allowed kinds. For example, with a villager weight of 3
        // and a dragon weight of 1, the total is 4; a draw of 0 gives a dragon and draws of 1 to 3
        // give a villager. If both weights are 0, no mob is picked.
        int villagerWeight = villagerAllowed ? MobBalanceConfig.mariejoisVillagerWeight(redLineTerritory) : 0;
        int celestialWeight = celestialAllowed ? MobBalanceConfig.mariejoisCelestialDragonWeight(redLineTerritory) : 0;
        int totalWeight = villagerWeight + celestialWeight;
        if (totalWeight <= 0) {
            return null;
        }
        return random.m_188503_(totalWeight) < celestialWeight ? CELESTIAL_DRAGON : VILLAGER;
    }

    private BlockPos findSpawnAnchor(ServerPlayer player, RandomSource random, boolean redLineTerritory)
    {
        int minRadius = MobBalanceConfig.mariejoisMinRadius();
        // A max below min is raised to min. For example, min 16 and max 48 give a range of 33 and
        // radii from 16 to 48.
        int maxRadius = Math.max(minRadius, MobBalanceConfig.mariejoisMaxRadius());
        int radiusRange = maxRadius - minRadius + 1;
        ServerLevel level = player.m_284548_();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int radius = minRadius + random.m_188503_(radiusRange);
            // A random angle and radius give a point on a ring around the player, rounded to block
            // coordinates.
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * radius);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * radius);
            // Points outside the territory are skipped, and when the player is on the Red Line the
            // point must be on the Red Line too, so spawns stay in the same part.
            if (!UniqueIslandCatalog.isMariejoisTerritory(x, z)
                    || (redLineTerritory && OnePieceGeography.regionAt(x, z) != RegionType.RED_LINE)) {
                continue;
            }
            BlockPos pos = surface(level, x, z);
            if (canSpawnAt(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    private boolean isRedLineMariejois(int x, int z)
    {
        return UniqueIslandCatalog.isMariejoisTerritory(x, z)
                && OnePieceGeography.regionAt(x, z) == RegionType.RED_LINE;
    }

    private BlockPos surface(ServerLevel level, int x, int z)
    {
        // The column top comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so spots land on
        // blocks beneath any tree canopy.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
    }

    private boolean canSpawnAt(ServerLevel level, BlockPos pos)
    {
        // Spots at or below height 64 are refused outright, before any block is read.
        if (pos.m_123342_() <= 64 || !level.m_46749_(pos)) {
            return false;
        }
        BlockState ground = level.m_8055_(pos.m_7495_());
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        // The block below must pass the upward face check, and the feet and head blocks' collision
        // shapes must pass m_83281_. Neither the spot nor the block below may pass m_76170_ on its
        // fluid state.
        return ground.m_60783_(level, pos.m_7495_(), Direction.UP)
                && feet.m_60812_(level, pos).m_83281_()
                && head.m_60812_(level, pos.m_7494_()).m_83281_()
                && !level.m_6425_(pos).m_76170_()
                && !level.m_6425_(pos.m_7495_()).m_76170_();
    }
}
