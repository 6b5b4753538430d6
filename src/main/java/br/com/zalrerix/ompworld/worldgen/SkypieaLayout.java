package br.com.zalrerix.ompworld.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Skypiea is a flat island in the sky over its footprint. The Knock Up Stream is a column rising
 * from the sea off the island's west edge; reaching the sky layer in it lands on the island.
 */
public final class SkypieaLayout {
    /** The island's top ground block. */
    static final int GROUND_Y = 150;
    /** The lowest height of the sky layer. */
    private static final int SKY_Y = 143;
    private static final int STREAM_RADIUS = 24;
    private static final int STREAM_GAP = 200;
    private static final double STREAM_LIFT = 1.0D;

    private SkypieaLayout() {
    }

    public static BlockPos landingPos(long seed) {
        IslandDefinition island = island();
        return new BlockPos(island.centerX(), GROUND_Y + 1, island.centerZ());
    }

    public static boolean isInKnockUpStream(Entity target, long seed) {
        return Math.hypot(target.m_20185_() - (streamX() + 0.5D), target.m_20189_() - (island().centerZ() + 0.5D)) <= STREAM_RADIUS;
    }

    public static boolean reachedSkyTop(Entity target, long seed) {
        return target.m_20186_() >= SKY_Y;
    }

    /** A lift, with a pull toward the column's centre of 0.02 per block, at most 0.08. */
    public static Vec3 streamAssistVector(Entity target, long seed) {
        return new Vec3(pull(streamX() + 0.5D - target.m_20185_()), STREAM_LIFT, pull(island().centerZ() + 0.5D - target.m_20189_()));
    }

    private static double pull(double offset) {
        return Math.max(-0.08D, Math.min(0.08D, offset * 0.02D));
    }

    private static int streamX() {
        IslandDefinition island = island();
        return island.centerX() - island.radius() - STREAM_GAP;
    }

    private static IslandDefinition island() {
        return UniqueIslandCatalog.byId("skypiea").orElseThrow();
    }
}
