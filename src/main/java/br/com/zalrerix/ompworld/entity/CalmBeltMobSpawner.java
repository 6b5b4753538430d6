/*
 * Attempts, from each player's tick, to spawn one sea creature at sea near players who are in the
 * Level.f_46428_ dimension and inside the Calm Belt but outside the Reverse Mountain channel. A
 * per-player tick deadline spaces out attempts. Each attempt that passes its deadline then passes
 * a random roll. If it does, spawnNear resolves a type and tries up to 12 random spots nearby for
 * a place to put one creature.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Periodically spawns sea creatures near players in the Calm Belt.
 */
public final class CalmBeltMobSpawner
{
    /**
     * The base wait between attempts; tick adds a random 0 to 499 ticks on top.
     */
    private static final int COOLDOWN_TICKS = 700;
    /**
     * These are tried in order by resolveType, so the first one that SpawnEntityTypes.find
     * resolves is always the one spawned.
     */
    private static final ResourceLocation[] CANDIDATES = {
            new ResourceLocation("mineminenomi", "sea_king"),
            new ResourceLocation("mineminenomi", "fighting_fish"),
            new ResourceLocation("mineminenomi", "flying_fish"),
            new ResourceLocation("mineminenomi", "sea_cow")
    };

    /**
     * Deadlines are keyed by player UUID and are removed only by reset, since this class has no
     * per-player removal.
     */
    private final Map<UUID, Integer> nextAttemptTick = new HashMap<>();

    public void reset()
    {
        this.nextAttemptTick.clear();
    }

    public void tick(ServerPlayer player)
    {
        if (player.m_9236_().m_46472_() != Level.f_46428_
                || !OnePieceGeography.isCalmBelt(player.m_146903_(), player.m_146907_())
                || OnePieceGeography.isReverseMountainChannel(player.m_146903_(), player.m_146907_())) {
            return;
        }

        int tick = player.f_8924_.m_129921_();
        // A player with no entry defaults to tick 0, so their first eligible tick attempts at
        // once.
        int nextTick = this.nextAttemptTick.getOrDefault(player.m_20148_(), 0);
        if (tick < nextTick) {
            return;
        }

        // The deadline moves before the roll, so failed rolls also wait. For example, at tick 1000
        // with an extra of 200, the next attempt is at tick 1900.
        this.nextAttemptTick.put(player.m_20148_(), tick + COOLDOWN_TICKS + player.m_217043_().m_188503_(500));
        // Rolls above 0.45F end the attempt, so roughly 45 percent of attempts go on to spawn.
        if (player.m_217043_().m_188501_() > 0.45F) {
            return;
        }

        spawnNear(player);
    }

    private void spawnNear(ServerPlayer player)
    {
        ServerLevel level = player.m_284548_();
        EntityType<?> type = resolveType();
        if (type == null) {
            return;
        }

        RandomSource random = player.m_217043_();
        for (int attempt = 0; attempt < 12; attempt++) {
            // Offsets of 0 to 64 minus 32 place the spot within 32 blocks of the player on each
            // horizontal axis.
            int x = player.m_146903_() + random.m_188503_(65) - 32;
            int z = player.m_146907_() + random.m_188503_(65) - 32;
            // The height is drawn from 57 to 62.
            int y = 62 - random.m_188503_(6);
            BlockPos pos = new BlockPos(x, y, z);
            // Each spot must pass the same zone rules as the player and then the level checks on
            // that position; a failing spot just moves on to the next of the 12 tries.
            if (!OnePieceGeography.isCalmBelt(x, z)
                    || OnePieceGeography.isReverseMountainChannel(x, z)
                    || !level.m_46749_(pos)
                    || !level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                continue;
            }

            Entity entity = type.m_20615_(level);
            // A type that yields no entity ends the whole attempt rather than retrying the
            // remaining spots.
            if (entity == null) {
                return;
            }
            // The entity is centred on the block with a random yaw.
            entity.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            if (entity instanceof Mob mob) {
                ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos),
                        MobSpawnType.NATURAL, null, null);
            }
            level.m_7967_(entity);
            // At most one creature is spawned per attempt.
            return;
        }
    }

    private EntityType<?> resolveType()
    {
        for (ResourceLocation id : CANDIDATES) {
            EntityType<?> type = SpawnEntityTypes.find(id);
            if (type != null) {
                return type;
            }
        }
        // Used when no candidate resolves, so spawnNear's null check is reached only if this field
        // is null.
        return EntityType.f_20562_;
    }
}
