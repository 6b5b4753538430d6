/*
 * Spawns groups of aquatic mobs near players in the Reverse Mountain channel of the Level.f_46428_
 * dimension, driven by ReverseMountainSpawnConfig. tick applies a per-player deadline and a chance
 * roll. It then stops if enough tracked candidate types are already nearby. Otherwise spawnGroup
 * places a random-size group, and each member independently draws a water position within the
 * channel's depth band and a random candidate type. forget and reset clear deadlines.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns groups of sea creatures near players in the Reverse Mountain channel.
 */
public final class ReverseMountainMobSpawner
{
    /**
     * Repeated ids act as weights: with all 24 entries resolvable, fighting fish is drawn 3 times
     * in 24 and sea king once. Ids whose mod isn't present fail to resolve and are redrawn in
     * resolveType.
     */
    private static final ResourceLocation[] CANDIDATES = ids(
            "mineminenomi:fighting_fish",
            "mineminenomi:fighting_fish",
            "mineminenomi:fighting_fish",
            "mineminenomi:flying_fish",
            "mineminenomi:flying_fish",
            "mineminenomi:panda_shark",
            "mineminenomi:panda_shark",
            "mineminenomi:sea_cow",
            "mineminenomi:sea_king",
            "minecraft:cod",
            "minecraft:cod",
            "minecraft:salmon",
            "minecraft:salmon",
            "minecraft:tropical_fish",
            "minecraft:tropical_fish",
            "minecraft:pufferfish",
            "minecraft:squid",
            "minecraft:dolphin",
            "upgrade_aquatic:perch",
            "upgrade_aquatic:pike",
            "upgrade_aquatic:lionfish",
            "upgrade_aquatic:jellyfish",
            "upgrade_aquatic:thrasher",
            "upgrade_aquatic:great_thrasher");
    /**
     * The set removes repeats and is used to count any nearby mob of a candidate type, including
     * ones not spawned here.
     */
    private static final Set<ResourceLocation> TRACKED_TYPES = Arrays.stream(CANDIDATES).collect(Collectors.toUnmodifiableSet());

    private final Map<UUID, Integer> nextAttemptTick = new HashMap<>();

    public void reset()
    {
        this.nextAttemptTick.clear();
    }

    public void tick(ServerPlayer player)
    {
        if (!ReverseMountainSpawnConfig.enabled() || player.m_9236_().m_46472_() != Level.f_46428_
                || player.m_7500_() || player.m_5833_()
                || !OnePieceGeography.isReverseMountainChannel(player.m_146903_(), player.m_146907_())) {
            return;
        }

        int tick = player.f_8924_.m_129921_();
        int nextTick = this.nextAttemptTick.getOrDefault(player.m_20148_(), 0);
        if (tick < nextTick) {
            return;
        }

        int cooldown = ReverseMountainSpawnConfig.attemptCooldownTicks();
        // Unlike the Mariejois spawner, the random extra here is up to a whole cooldown, with a
        // floor of 20.
        this.nextAttemptTick.put(player.m_20148_(), tick + cooldown + player.m_217043_().m_188503_(Math.max(20, cooldown)));
        if (player.m_217043_().m_188500_() > ReverseMountainSpawnConfig.attemptChance()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        // The cap is checked once before the group, so a group can push the nearby count past
        // maxNearby.
        if (nearbyChannelMobs(level, player) >= ReverseMountainSpawnConfig.maxNearby()) {
            return;
        }

        spawnGroup(player);
    }

    public void forget(UUID playerId)
    {
        this.nextAttemptTick.remove(playerId);
    }

    private int nearbyChannelMobs(ServerLevel level, ServerPlayer player)
    {
        AABB area = AABB.m_165882_(player.m_20182_(), 112.0D, 96.0D, 112.0D);
        return level.m_6443_(Entity.class, area, entity -> {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return id != null && TRACKED_TYPES.contains(id);
        }).size();
    }

    private void spawnGroup(ServerPlayer player)
    {
        ServerLevel level = player.m_284548_();
        RandomSource random = player.m_217043_();
        int min = ReverseMountainSpawnConfig.minGroup();
        int max = Math.max(min, ReverseMountainSpawnConfig.maxGroup());
        // The group size runs from min to max inclusive. For example, min 2 and max 4 give 2, 3 or
        // 4; a max below min yields exactly min.
        int count = min + random.m_188503_(max - min + 1);

        for (int index = 0; index < count; index++) {
            BlockPos pos = findWaterPosition(player, random);
            if (pos == null) {
                // A failure for one member skips only that member, so a group can come out smaller
                // than count or empty.
                continue;
            }

            EntityType<?> type = resolveType(random);
            if (type == null) {
                continue;
            }

            Entity entity = type.m_20615_(level);
            if (entity == null) {
                continue;
            }

            // Lifted 0.2 above the block base and centred, with a random yaw.
            entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.2D, pos.m_123343_() + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            if (entity instanceof Mob mob) {
                ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), MobSpawnType.NATURAL,
                        null, null);
            }
            level.m_7967_(entity);
        }
    }

    private BlockPos findWaterPosition(ServerPlayer player, RandomSource random)
    {
        ServerLevel level = player.m_284548_();
        int minRadius = ReverseMountainSpawnConfig.minRadius();
        int maxRadius = Math.max(minRadius, ReverseMountainSpawnConfig.maxRadius());
        int radiusRange = maxRadius - minRadius + 1;
        // The level seed is passed to the geography methods below, which use it to derive the
        // channel's water level and floor at each point.
        long seed = level.m_7328_();

        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int radius = minRadius + random.m_188503_(radiusRange);
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * radius);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * radius);
            if (!OnePieceGeography.isReverseMountainChannel(x, z)) {
                continue;
            }

            int waterLevel = OnePieceGeography.reverseChannelWaterLevel(seed, x, z);
            int floor = OnePieceGeography.reverseChannelFloor(seed, x, z);
            // The height band runs from two above the channel floor to one below the water level,
            // clamped inside the level's height limits. For example, floor 30 and water 62 give
            // heights 32 to 61; a band with maxY not above minY skips the point.
            int minY = Math.max(level.m_141937_() + 1, floor + 2);
            int maxY = Math.min(level.m_151558_() - 2, waterLevel - 1);
            if (maxY <= minY) {
                continue;
            }

            int y = minY + random.m_188503_(maxY - minY + 1);
            BlockPos pos = new BlockPos(x, y, z);
            // The spot must pass m_46749_, hold a fluid matching FluidTags.f_13131_ and have a
            // collision shape that passes m_83281_.
            if (level.m_46749_(pos)
                    && level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                    && level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return pos;
            }
        }
        return null;
    }

    private EntityType<?> resolveType(RandomSource random)
    {
        // Draws happen with replacement, up to as many times as there are entries; null is
        // returned only if every draw hits an unresolvable id.
        for (int attempt = 0; attempt < CANDIDATES.length; attempt++) {
            ResourceLocation id = CANDIDATES[random.m_188503_(CANDIDATES.length)];
            EntityType<?> type = SpawnEntityTypes.find(id);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    private static ResourceLocation[] ids(String... values)
    {
        // Each string is parsed as a namespaced id in namespace:path form.
        ResourceLocation[] ids = new ResourceLocation[values.length];
        for (int index = 0; index < values.length; index++) {
            ids[index] = new ResourceLocation(values[index]);
        }
        return ids;
    }
}
