/*
 * Describes one island and decides which block columns belong to it. Membership is a ratio: the
 * distance from the centre, rotated and stretched, is divided by the radius and by a noisy edge
 * factor, with 1.0 as the boundary. All randomness is hashed from the id, so the same id always
 * gives the same shape.
 */
package br.com.zalrerix.ompworld.worldgen;

import net.minecraft.core.BlockPos;

public record IslandDefinition(
        String id,
        String displayName,
        IslandTheme theme,
        int centerX,
        int centerZ,
        int radius,
        IslandSize size,
        RegionType region,
        boolean claimable,
        boolean starterIsland,
        boolean extracted,
        BiomeProfile biomeProfile,
        IslandKind kind,
        IslandLayer layer) {

    public boolean contains(int x, int z) {
        return distanceRatio(x, z) <= 1.0;
    }

    /**
     * Returns a stable distance ratio for the signed-distance island footprint.
     * The edge is deliberately non-circular and its noise is continuous.
     */
    public double distanceRatio(int x, int z) {
        int dx = x - centerX();
        int dz = z - centerZ();
        // The rotation angle falls in [0, π) and the axis ratio in [0.72, 1.40); each is fixed per
        // id by hashing the id with its own offset.
        double angle = unit(mix(id().hashCode() + 11L, 3, 7)) * Math.PI;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double localX = dx * cos - dz * sin;
        double localZ = dx * sin + dz * cos;
        double axisRatio = 0.72 + unit(mix(id().hashCode() + 29L, 5, 13)) * 0.68;
        double aspectPreservationScale
                = Math.max(axisRatio, 1.0 / axisRatio);
        double warpedLocalX = localX / axisRatio;
        double warpedLocalZ = localZ * axisRatio;
        double warpedDistance = Math.sqrt(warpedLocalX * warpedLocalX + warpedLocalZ * warpedLocalZ);
        // Keep normalization anisotropic in the same direction as the shape.
        warpedDistance *= aspectPreservationScale;
        double distance = warpedDistance / radius();
        double edge
                = 0.91 + smoothEdgeNoise(x, z, 96) * 0.12
                + smoothEdgeNoise(x, z, 224) * 0.06;
        return distance / edge;
    }

    public BlockPos centerAtSurface() {
        // The Y of 70 is fixed and not sampled from the terrain.
        return new BlockPos(centerX(), 70, centerZ());
    }

    public boolean unique() {
        return kind != IslandKind.MINOR_PROCEDURAL;
    }

    /**
     * Value noise: hashed values at the four corners of the cell are blended with smoothstep
     * weights, so the result is continuous across cell borders. floorDiv and floorMod place
     * negative coordinates in the correct cell.
     */
    private double smoothEdgeNoise(int x, int z, int scale) {
        int cellX = Math.floorDiv(x, scale);
        int cellZ = Math.floorDiv(z, scale);
        double u = smoothStep(Math.floorMod(x, scale) / (double) scale);
        double v = smoothStep(Math.floorMod(z, scale) / (double) scale);
        double northWest = edgeNoiseAt(cellX, cellZ);
        double northEast = edgeNoiseAt(cellX + 1, cellZ);
        double southWest = edgeNoiseAt(cellX, cellZ + 1);
        double southEast = edgeNoiseAt(cellX + 1, cellZ + 1);
        return lerp(lerp(northWest, northEast, u), lerp(southWest, southEast, u), v);
    }

    private double edgeNoiseAt(int cellX, int cellZ) {
        return unit(mix(id().hashCode(), cellX, cellZ)) - 0.5;
    }

    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double start, double end, double delta) {
        return start + (end - start) * delta;
    }

    /**
     * Deterministic 64-bit hash of a seed and a cell; equal inputs always give the same result.
     */
    private static long mix(long seed, int x, int z) {
        long h = seed ^ 0x9e3779b97f4a7c15L;
        h ^= (long) x * 0x9e3779b97f4a7c15L;
        h = Long.rotateLeft(h, 27);
        h ^= (long) z * 0xbf58476d1ce4e5b9L;
        h ^= (h >>> 30);
        h *= 0xbf58476d1ce4e5b9L;
        h ^= (h >>> 27);
        h *= 0x94d049bb133111ebL;
        h ^= (h >>> 31);
        return h;
    }

    /**
     * Keeps the top 53 bits and scales them into [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53D;
    }
}
