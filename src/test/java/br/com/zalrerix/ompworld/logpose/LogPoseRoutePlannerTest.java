/*
 * Runs LogPoseRoutePlanner.validate under the default and the legacy WorldOptions, with seeds 0
 * and 12345, and expects no exception. The AfterEach reset keeps the activated options out of
 * other tests.
 */
package br.com.zalrerix.ompworld.logpose;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import br.com.zalrerix.ompworld.WorldOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LogPoseRoutePlannerTest {
    @AfterEach
    void reset() {
        WorldOptions.resetActive();
    }

    @Test
    void catalogRoutesPassTheStartUpCheck() {
        WorldOptions.activate(WorldOptions.defaults());
        assertDoesNotThrow(() -> LogPoseRoutePlanner.validate(0L));
        WorldOptions.activate(WorldOptions.legacyDefaults());
        assertDoesNotThrow(() -> LogPoseRoutePlanner.validate(12345L));
    }
}
