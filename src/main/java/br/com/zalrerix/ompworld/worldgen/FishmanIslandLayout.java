package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Fishman Island sits under the west edge Red Line. The undersea route runs in the Paradise sea
 * against the east edge Red Line, which the seam joins to the west one, and its end leads down to
 * the air dome on the sea floor around the island's centre. The hot stream rises inside the dome
 * and comes out at the New World sea beside the west Red Line.
 */
public final class FishmanIslandLayout {
    /** The dome floor; the air above it reaches DOME_RADIUS from the floor's centre. */
    static final int FLOOR_Y = -48;
    static final int DOME_RADIUS = 40;
    private static final int SEA_LEVEL = 63;
    private static final int ROUTE_LENGTH = 512;
    private static final int ROUTE_HALF_WIDTH = 128;
    /** The last blocks of the route before the Red Line wall are the way down. */
    private static final int TRIGGER_DEPTH = 16;
    private static final double ROUTE_PUSH = 0.06D;
    private static final int HOT_STREAM_OFFSET = 16;
    private static final int HOT_STREAM_HALF_WIDTH = 2;
    private static final int HOT_STREAM_TOP = 30;
    private static final int EXIT_OFFSET = 48;

    private FishmanIslandLayout() {
    }

    public static BlockPos entryPos(long seed) {
        IslandDefinition island = island();
        return new BlockPos(island.centerX(), FLOOR_Y + 1, island.centerZ());
    }

    public static boolean isPortalTrigger(Entity target) {
        return isInApproachRoute(target) && target.m_20185_() >= redLineFace() - TRIGGER_DEPTH;
    }

    public static boolean isInApproachRoute(Entity target) {
        double x = target.m_20185_();
        return x >= redLineFace() - ROUTE_LENGTH && x < redLineFace()
                && Math.abs(target.m_20189_() - island().centerZ()) <= ROUTE_HALF_WIDTH;
    }

    /** A push toward the route's end at the wall. */
    public static Vec3 routeAssistVector(Entity target) {
        double dx = redLineFace() - target.m_20185_();
        double dz = island().centerZ() + 0.5D - target.m_20189_();
        double length = Math.max(1.0D, Math.hypot(dx, dz));
        return new Vec3(dx / length * ROUTE_PUSH, 0.0D, dz / length * ROUTE_PUSH);
    }

    public static boolean isInHotStream(Entity target, long seed) {
        return Math.abs(target.m_20185_() - (hotStreamX() + 0.5D)) <= HOT_STREAM_HALF_WIDTH
                && Math.abs(target.m_20189_() - (hotStreamZ() + 0.5D)) <= HOT_STREAM_HALF_WIDTH
                && target.m_20186_() > FLOOR_Y && target.m_20186_() < FLOOR_Y + DOME_RADIUS;
    }

    public static boolean reachedHotStreamTop(Entity target) {
        return target.m_20186_() >= FLOOR_Y + HOT_STREAM_TOP;
    }

    public static BlockPos oceanExitPos() {
        return new BlockPos(-redLineFace() + EXIT_OFFSET, SEA_LEVEL + 1, island().centerZ());
    }

    public static int hotStreamX() {
        return island().centerX() + HOT_STREAM_OFFSET;
    }

    public static int hotStreamZ() {
        return island().centerZ();
    }

    /** The route's strip, and the box from the island's west edge to past the ocean exit. */
    public static boolean reservedAreaIntersects(int x, int z, int halfWidth) {
        IslandDefinition island = island();
        return overlaps(x, z, halfWidth, redLineFace() - ROUTE_LENGTH, island.centerZ() - ROUTE_HALF_WIDTH,
                redLineFace(), island.centerZ() + ROUTE_HALF_WIDTH)
                || overlaps(x, z, halfWidth, island.centerX() - island.radius(), island.centerZ() - island.radius(),
                oceanExitPos().m_123341_() + EXIT_OFFSET, island.centerZ() + island.radius());
    }

    static IslandDefinition island() {
        return UniqueIslandCatalog.byId("fishman_island").orElseThrow();
    }

    /** The sea-side face of the east edge Red Line; its mirror is the face of the west one. */
    private static int redLineFace() {
        return WorldOptions.active().worldRadius() - OnePieceGeography.RED_LINE_HALF_WIDTH;
    }

    private static boolean overlaps(int x, int z, int halfWidth, int minX, int minZ, int maxX, int maxZ) {
        return x + halfWidth >= minX && x - halfWidth <= maxX && z + halfWidth >= minZ && z - halfWidth <= maxZ;
    }
}
