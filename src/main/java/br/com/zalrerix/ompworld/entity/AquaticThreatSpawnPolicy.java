package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

/**
 * How likely a natural spawn of a sea threat is let through at a column. A function of position and
 * the active layout only, so world generation can call it.
 */
public final class AquaticThreatSpawnPolicy {
    private AquaticThreatSpawnPolicy() {
    }

    /**
     * The Blues and the Red Line have none, Paradise half, and the New World (Grand Line at x < 0)
     * and the Calm Belt all of them.
     */
    public static double admissionChance(int x, int z) {
        return switch (OnePieceGeography.regionAt(x, z)) {
            case CALM_BELT -> 1.0D;
            case GRAND_LINE -> x < 0 ? 1.0D : 0.5D;
            default -> 0.0D;
        };
    }
}
