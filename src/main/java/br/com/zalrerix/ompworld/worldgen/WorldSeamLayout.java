package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;

/**
 * The map wraps like a torus: leaving past x = ±radius re-enters on the other side, and likewise
 * for z with the half height.
 */
public final class WorldSeamLayout {
    /** How far inside the opposite edge a wrapped position lands, so the next tick keeps it. */
    private static final double LANDING_MARGIN = 2.0D;

    private WorldSeamLayout() {
    }

    public static boolean shouldWrapX(double x, double z) {
        return Math.abs(x) > RoundedWorldBoundary.maxXAt(z);
    }

    public static boolean shouldWrapZ(double x, double z) {
        return Math.abs(z) > RoundedWorldBoundary.maxZAt(x);
    }

    public static double wrappedX(double x, double z) {
        return wrapped(x, z)[0];
    }

    public static double wrappedZ(double x, double z) {
        return wrapped(x, z)[1];
    }

    public static boolean isEdgeRedLine(int x) {
        return Math.abs(Math.abs(x) - WorldOptions.active().worldRadius()) <= OnePieceGeography.RED_LINE_HALF_WIDTH;
    }

    /**
     * Shifts each crossing axis by a full period, then clamps the shifted axes inside the boundary.
     * An axis that does not cross is kept, and is already inside for the other axis's clamp.
     */
    private static double[] wrapped(double x, double z) {
        boolean wrapX = shouldWrapX(x, z);
        boolean wrapZ = shouldWrapZ(x, z);
        double targetX = wrapX ? x - Math.signum(x) * 2.0D * WorldOptions.active().worldRadius() : x;
        double targetZ = wrapZ ? z - Math.signum(z) * 2.0D * WorldOptions.active().worldHalfHeight() : z;
        if (wrapZ) {
            targetZ = clamp(targetZ, WorldOptions.active().worldHalfHeight() - LANDING_MARGIN);
        }
        if (wrapX) {
            targetX = clamp(targetX, RoundedWorldBoundary.maxXAt(targetZ) - LANDING_MARGIN);
        }
        if (wrapZ) {
            targetZ = clamp(targetZ, RoundedWorldBoundary.maxZAt(targetX) - LANDING_MARGIN);
        }
        return new double[] {targetX, targetZ};
    }

    private static double clamp(double value, double limit) {
        double bound = Math.max(0.0D, limit);
        return Math.max(-bound, Math.min(bound, value));
    }
}
