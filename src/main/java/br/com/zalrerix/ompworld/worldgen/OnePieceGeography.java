package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.logpose.LogPoseChartProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;

/**
 * Regions, island lookups and the Reverse Mountain, as pure functions of position, seed and the
 * active WorldOptions.
 */
public final class OnePieceGeography {
    static final int RED_LINE_HALF_WIDTH = 1900;
    private static final int GRAND_LINE_HALF_WIDTH = 3500;
    private static final int CALM_BELT_OUTER = 7000;
    /**
     * The Reverse Mountain area is the box |x| <= 2400, |z| <= 7600 around the origin. Its five
     * channels run straight from an outer end to the summit at the origin: four from the Blues
     * through the Calm Belt, and one down into Paradise.
     */
    private static final int REVERSE_HALF_WIDTH = 2400;
    private static final int REVERSE_HALF_HEIGHT = 7600;
    private static final int[][] CHANNEL_ENDS = {{2300, 7600}, {-2300, 7600}, {2300, -7600}, {-2300, -7600}, {2400, 0}};
    private static final int CHANNEL_HALF_WIDTH = 40;
    /** Channel water climbs from sea level at an outer end to 48 above it at the summit. */
    private static final int CHANNEL_RISE = 48;
    private static final int CHANNEL_DEPTH = 12;
    private static final int SEA_LEVEL = 63;
    private static final int HIGH_RED_LINE_Y = 96;
    private static final long MINOR_SALT = 0x6d696e6f72L;

    private static volatile Layout layout;

    private OnePieceGeography() {
    }

    /**
     * The fixed catalog in its order, then the minor islands of this seed. The list is built once
     * per seed and options and kept until the options change.
     */
    public static List<IslandDefinition> allClaimIslands(long seed) {
        WorldOptions options = WorldOptions.active();
        Layout current = layout;
        if (current == null || current.options() != options || current.seed() != seed) {
            current = new Layout(options, seed, buildIslands(seed, options));
            layout = current;
        }
        return current.islands();
    }

    public static List<IslandDefinition> allIslands(long seed) {
        return allClaimIslands(seed);
    }

    /**
     * Where footprints overlap, the island the point is relatively closest to wins, so every
     * island's own centre (ratio 0) resolves to that island.
     */
    public static Optional<IslandDefinition> islandAt(long seed, int x, int z) {
        IslandDefinition best = null;
        double bestRatio = Double.MAX_VALUE;
        for (IslandDefinition island : allClaimIslands(seed)) {
            // contains() implies a distance below the radius, so the box test only skips misses.
            if (Math.abs(x - island.centerX()) > island.radius() || Math.abs(z - island.centerZ()) > island.radius()) {
                continue;
            }
            double ratio = island.distanceRatio(x, z);
            if (ratio <= 1.0 && ratio < bestRatio) {
                best = island;
                bestRatio = ratio;
            }
        }
        return Optional.ofNullable(best);
    }

    public static Optional<IslandDefinition> claimIslandAt(long seed, int x, int z) {
        return claimDisabledAt(x, z) ? Optional.empty() : islandAt(seed, x, z);
    }

    /**
     * Islands whose radius box meets the inclusive box.
     */
    public static List<IslandDefinition> islandsNear(long seed, int minX, int minZ, int maxX, int maxZ) {
        return allClaimIslands(seed).stream()
                .filter(island -> island.centerX() + island.radius() >= minX && island.centerX() - island.radius() <= maxX
                        && island.centerZ() + island.radius() >= minZ && island.centerZ() - island.radius() <= maxZ)
                .toList();
    }

    /**
     * Zones come from the chart projection; a point outside the boundary takes the zone of the
     * boundary point beside it. A Blue is named by its quadrant: East and North Blue lie north,
     * with East Blue at x >= 0.
     */
    public static RegionType regionAt(int x, int z) {
        WorldOptions options = WorldOptions.active();
        LogPoseChartProjection chart = chart(options);
        double clampedZ = Math.max(-options.worldHalfHeight(), Math.min(options.worldHalfHeight(), z));
        double limitX = chart.boundaryXAt(clampedZ);
        double clampedX = Math.max(-limitX, Math.min(limitX, x));
        return switch (chart.zoneAt(clampedX, clampedZ)) {
            case OUTSIDE, RED_LINE -> RegionType.RED_LINE;
            case GRAND_LINE -> RegionType.GRAND_LINE;
            case CALM_BELT -> RegionType.CALM_BELT;
            case BLUE -> {
                boolean north = (z < 0) == options.northNegative();
                yield x >= 0 ? (north ? RegionType.EAST_BLUE : RegionType.SOUTH_BLUE)
                        : (north ? RegionType.NORTH_BLUE : RegionType.WEST_BLUE);
            }
        };
    }

    public static boolean claimDisabledAt(int x, int z) {
        return isReverseMountainArea(x, z);
    }

    /**
     * Open sea whose surface is sea level: off every island, the Red Line and the Reverse
     * Mountain.
     */
    public static boolean isCanonicalOceanColumn(long seed, int x, int z) {
        return !isReverseMountainArea(x, z) && regionAt(x, z) != RegionType.RED_LINE && islandAt(seed, x, z).isEmpty();
    }

    public static BlockPos safeSpawnFor(long seed, IslandDefinition island) {
        return island.centerAtSurface();
    }

    public static void clearLayoutCaches() {
        layout = null;
    }

    public static boolean isReverseMountainArea(int x, int z) {
        return Math.abs(x) <= REVERSE_HALF_WIDTH && Math.abs(z) <= REVERSE_HALF_HEIGHT;
    }

    public static boolean isReverseMountainChannel(int x, int z) {
        return isReverseMountainArea(x, z) && nearestChannel(x, z)[0] <= CHANNEL_HALF_WIDTH * CHANNEL_HALF_WIDTH;
    }

    public static int reverseChannelWaterLevel(long seed, int x, int z) {
        return SEA_LEVEL + (int) Math.round(CHANNEL_RISE * (1.0D - nearestChannel(x, z)[1]));
    }

    public static int reverseChannelFloor(long seed, int x, int z) {
        return reverseChannelWaterLevel(seed, x, z) - CHANNEL_DEPTH;
    }

    public static boolean isCalmBelt(int x, int z) {
        return regionAt(x, z) == RegionType.CALM_BELT;
    }

    /**
     * Red Line ground above y 96, outside the channels; sea-level water and ports stay below it.
     */
    public static boolean isHighRedLine(int x, int z, int y) {
        return y > HIGH_RED_LINE_Y && regionAt(x, z) == RegionType.RED_LINE && !isReverseMountainChannel(x, z);
    }

    static LogPoseChartProjection chart(WorldOptions options) {
        return new LogPoseChartProjection(options.worldRadius(), options.worldHalfHeight(), options.worldCornerRadius(),
                RED_LINE_HALF_WIDTH, GRAND_LINE_HALF_WIDTH, CALM_BELT_OUTER);
    }

    /**
     * Squared distance to the nearest channel line and the position along it: 1 at the outer end,
     * 0 at the summit.
     */
    private static double[] nearestChannel(int x, int z) {
        double[] best = {Double.MAX_VALUE, 1.0D};
        for (int[] end : CHANNEL_ENDS) {
            double along = Math.max(0.0D, Math.min(1.0D, ((double) x * end[0] + (double) z * end[1])
                    / ((double) end[0] * end[0] + (double) end[1] * end[1])));
            double dx = x - along * end[0];
            double dz = z - along * end[1];
            if (dx * dx + dz * dz < best[0]) {
                best[0] = dx * dx + dz * dz;
                best[1] = along;
            }
        }
        return best;
    }

    /**
     * Minor islands are drawn from the seed, at least 500 blocks off both Red Line bands (which
     * also clears the Reverse Mountain), inside the boundary by radius + 500 and at least 400
     * blocks clear of every other island.
     */
    private static List<IslandDefinition> buildIslands(long seed, WorldOptions options) {
        List<IslandDefinition> islands = new ArrayList<>(UniqueIslandCatalog.islands());
        Random random = new Random(seed ^ MINOR_SALT);
        int radiusX = options.worldRadius();
        int radiusZ = options.worldHalfHeight();
        for (int n = 1, attempts = 0; n <= options.minorIslandCount(); attempts++) {
            if (attempts > 100_000) {
                throw new IllegalStateException("No room for minor island " + n);
            }
            IslandSize size = random.nextBoolean() ? IslandSize.TINY : IslandSize.SMALL;
            int radius = size.minRadius + random.nextInt(size.maxRadius - size.minRadius + 1);
            int x = random.nextInt(2 * radiusX + 1) - radiusX;
            int z = random.nextInt(2 * radiusZ + 1) - radiusZ;
            if (Math.abs(x) < RED_LINE_HALF_WIDTH + 500 + radius || Math.abs(x) > radiusX - RED_LINE_HALF_WIDTH - 500 - radius
                    || !RoundedWorldBoundary.contains(x, z, radius + 500) || crowded(islands, x, z, radius)) {
                continue;
            }
            RegionType region = regionAt(x, z);
            String label = region.name().toLowerCase(Locale.ROOT);
            islands.add(new IslandDefinition(label + "_minor_" + n, "Ilha " + title(label) + " " + n, IslandTheme.NORMAL,
                    x, z, radius, size, region, true, false, false, UniqueIslandCatalog.defaultBiome(region),
                    IslandKind.MINOR_PROCEDURAL, IslandLayer.SURFACE));
            n++;
        }
        return List.copyOf(islands);
    }

    private static boolean crowded(List<IslandDefinition> islands, int x, int z, int radius) {
        for (IslandDefinition island : islands) {
            long dx = x - island.centerX();
            long dz = z - island.centerZ();
            long gap = radius + island.radius() + 400L;
            if (dx * dx + dz * dz < gap * gap) {
                return true;
            }
        }
        return false;
    }

    /** "east_blue" becomes "East Blue". */
    private static String title(String label) {
        StringBuilder text = new StringBuilder();
        for (String word : label.split("_")) {
            text.append(text.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }

    private record Layout(WorldOptions options, long seed, List<IslandDefinition> islands) {
    }
}
