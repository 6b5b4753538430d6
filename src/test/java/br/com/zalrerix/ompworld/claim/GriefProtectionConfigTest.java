/*
 * Checks that grief protection reads its on/off switch from a TOML file under the config
 * directory, while its protected build radius comes from the active world options. The test points
 * the config directory at a temporary folder and loads once, which writes a default file that
 * enables protection. It then sets the switch to a quoted "off" and reloads, which disables
 * protection.
 */
package br.com.zalrerix.ompworld.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriefProtectionConfigTest {
    @TempDir
    Path dir;

    /**
     * Reloading has to happen while the config directory still points at the temporary folder, so
     * that the default file is written there before the directory is cleared.
     */
    @AfterEach
    void reset() throws Exception {
        // Loading again from a fresh file puts the defaults back for other tests.
        Files.delete(dir.resolve("ompworld/grief-protection.toml"));
        GriefProtectionConfig.loadOrCreate();
        FMLPaths.CONFIGDIR.set(null);
        WorldOptions.resetActive();
    }

    @Test
    void switchIsReadFromTheFileAndTheRadiusFromTheWorldRule() throws Exception {
        FMLPaths.CONFIGDIR.set(dir);
        GriefProtectionConfig.loadOrCreate();
        Path file = dir.resolve("ompworld/grief-protection.toml");
        assertTrue(GriefProtectionConfig.enabled());
        Files.writeString(file, Files.readString(file).replace("enabled = true", "enabled = \"off\""));
        GriefProtectionConfig.loadOrCreate();
        assertFalse(GriefProtectionConfig.enabled());

        // The radius is set through world options only, with no edit to the file, so 20 can come
        // only from the active options.
        WorldOptions.activate(WorldOptions.defaults().toBuilder().protectionRadius(20).build());
        assertEquals(20, GriefProtectionConfig.protectedBuildRadius());
    }
}
