/*
 * Static switches for other code to query: world gameplay always reports on, while claim
 * competition and the mmnm rule set follow the claimMode and mmnmRules values of the active
 * world's effective options.
 */
package br.com.zalrerix.ompworld;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class OmpFeatureGates {
    private static final boolean DEDICATED_SERVER =
            FMLEnvironment.dist == Dist.DEDICATED_SERVER;

    private OmpFeatureGates() {
    }

    public static boolean worldGameplay() {
        return true;
    }

    public static boolean serverCompetition() {
        return WorldGameplaySettings.active().claimMode();
    }

    public static boolean mmnmServerRules() {
        return WorldGameplaySettings.active().mmnmRules();
    }
}
