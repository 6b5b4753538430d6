/*
 * Checks that the chance of admitting an aquatic threat under default world options depends on the
 * x and z position. The cases expect 0 at (20000, -20000) and (1000, 20000), 0.5 at (20000, 3000),
 * and 1 at (-20000, -3000) and (20000, 5000).
 */
package br.com.zalrerix.ompworld.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zalrerix.ompworld.WorldOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AquaticThreatSpawnPolicyTest {
    @AfterEach
    void reset() {
        // Clears the options activated in the test, so other tests do not pick up these defaults.
        WorldOptions.resetActive();
    }

    @Test
    void chanceFollowsTheRegion() {
        WorldOptions.activate(WorldOptions.defaults());
        assertEquals(0.0D, AquaticThreatSpawnPolicy.admissionChance(20_000, -20_000));
        assertEquals(0.0D, AquaticThreatSpawnPolicy.admissionChance(1000, 20_000));
        assertEquals(0.5D, AquaticThreatSpawnPolicy.admissionChance(20_000, 3000));
        assertEquals(1.0D, AquaticThreatSpawnPolicy.admissionChance(-20_000, -3000));
        assertEquals(1.0D, AquaticThreatSpawnPolicy.admissionChance(20_000, 5000));
    }
}
