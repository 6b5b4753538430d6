/*
 * Places three survey points around an island and tests a position against them, skipping points
 * already marked in a bitmask where bit n stands for point n. points derives the layout only from
 * the island's id, center and radius. nearest and reachedPoint recompute that layout on each call
 * and index it the same way.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class LogPoseSurvey {
    private static final int POINTS = 3;
    public static final int REACH = 22;
    private LogPoseSurvey() {}

    public static List<BlockPos> points(IslandDefinition island) {
        List<BlockPos> points = new ArrayList<>(POINTS);
        // Points are spread evenly on a circle, rotated by an angle derived from the island id.
        double startAngle = Math.floorMod(island.id().hashCode(), 360)
                * Math.PI / 180.0D;
        // The ring radius is 24% of the island radius, clamped to 28..180: radius 500 gives 120,
        // and radius 50 gives 28. Every point is placed at y 0.
        double distance = Math.max(28, Math.min(180, island.radius() * 0.24D));
        for (int index = 0; index < POINTS; index++) {
            double angle = startAngle + index * Math.PI * 2.0D / POINTS;
            int x = island.centerX() + (int) Math.round(Math.cos(angle) * distance);
            int z = island.centerZ() + (int) Math.round(Math.sin(angle) * distance);
            points.add(new BlockPos(x, 0, z));
        }
        return List.copyOf(points);
    }

    /**
     * Returns the unmasked point with the smallest squared X/Z distance, or null when all three
     * bits are set (mask 7).
     */
    public static BlockPos nearest(IslandDefinition island, double x, double z, int existingMask) {
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        List<BlockPos> candidates = points(island);
        for (int index = 0; index < candidates.size(); index++) {
            if ((existingMask & (1 << index)) != 0) {
                continue;
            }
            BlockPos point = candidates.get(index);
            double distance = Math.pow(x - point.m_123341_(), 2.0D)
                    + Math.pow(z - point.m_123343_(), 2.0D);
            if (distance < best) {
                best = distance;
                nearest = point;
            }
        }
        return nearest;
    }

    /**
     * Returns the index of the first unmasked point within REACH blocks (squared distance at most
     * 484), checked in index order, or -1 if there is none.
     */
    public static int reachedPoint(IslandDefinition island, double x, double z, int existingMask) {
        List<BlockPos> points = points(island);
        for (int index = 0; index < points.size(); index++) {
            if ((existingMask & (1 << index)) != 0) {
                continue;
            }
            BlockPos point = points.get(index);
            double dx = x - point.m_123341_();
            double dz = z - point.m_123343_();
            if (dx * dx + dz * dz <= REACH * REACH) {
                return index;
            }
        }
        return -1;
    }
}
