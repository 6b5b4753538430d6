/*
 * Checks that loading mob balance settings writes a default TOML file when none exists, then reads
 * edits back from it. Trailing comments and quoted numbers are accepted, a chance above 1 is
 * capped, and parsing stops at the first value that is not a number.
 */
package br.com.zalrerix.ompworld.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobBalanceConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() throws Exception {
        // Loading again from a fresh file puts the defaults back for other tests.
        Files.delete(dir.resolve("ompworld/mob-balance.toml"));
        // This reload must run before the config directory is cleared, so that a fresh default
        // file is written in the temporary folder.
        MobBalanceConfig.loadOrCreate();
        FMLPaths.CONFIGDIR.set(null);
    }

    @Test
    void writesDefaultsThenReadsEditsClampingAndStoppingAtABadNumber() throws Exception {
        FMLPaths.CONFIGDIR.set(dir);
        MobBalanceConfig.loadOrCreate();
        Path file = dir.resolve("ompworld/mob-balance.toml");
        assertTrue(Files.readString(file).contains("mariejois-cooldown-ticks-red-line = 400"));
        // The argument picks night. Writing the night key as 300 later changes the result for
        // true, while the defaults are 600 at night and 1200 by day.
        assertEquals(600, MobBalanceConfig.weakFactionCooldownTicks(true));
        assertEquals(1200, MobBalanceConfig.weakFactionCooldownTicks(false));

        Files.writeString(file, """
                weak-faction-cooldown-ticks-night = 300 # trailing comment
                weak-faction-chance-night = "7"
                mariejois-min-radius = many
                mariejois-max-radius = 20
                """);
        MobBalanceConfig.loadOrCreate();
        assertEquals(300, MobBalanceConfig.weakFactionCooldownTicks(true));
        // The quoted "7" is read as a number and capped at 1.0.
        assertEquals(1.0D, MobBalanceConfig.weakFactionAttemptChance(true));
        // The parse stops at the bad number: it and every later key keep their earlier values.
        assertEquals(16, MobBalanceConfig.mariejoisMinRadius());
        assertEquals(48, MobBalanceConfig.mariejoisMaxRadius());
    }
}
