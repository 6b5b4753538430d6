package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.logpose.LogPoseChartProjection;

/**
 * The rounded rectangle |x| <= radius, |z| <= half height with rounded corners, read from the
 * active WorldOptions on every call.
 */
public final class RoundedWorldBoundary {
    private RoundedWorldBoundary() {
    }

    public static boolean contains(double x, double z) {
        return contains(x, z, 0.0D);
    }

    /**
     * True when the point lies at least margin inside. Shrinking a rounded rectangle by a margin
     * gives the rounded rectangle whose sides and corner radius are smaller by that margin.
     */
    public static boolean contains(double x, double z, double margin) {
        WorldOptions options = WorldOptions.active();
        int inset = (int) Math.ceil(margin);
        return new LogPoseChartProjection(options.worldRadius() - inset, options.worldHalfHeight() - inset,
                Math.max(0, options.worldCornerRadius() - inset), 0, 0, 0).zoneAt(x, z)
                != LogPoseChartProjection.Zone.OUTSIDE;
    }

    public static double maxXAt(double z) {
        return OnePieceGeography.chart(WorldOptions.active()).boundaryXAt(z);
    }

    public static double maxZAt(double x) {
        return OnePieceGeography.chart(WorldOptions.active()).boundaryZAt(x);
    }
}
