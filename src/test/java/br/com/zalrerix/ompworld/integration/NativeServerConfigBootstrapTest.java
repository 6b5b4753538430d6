/*
 * Checks install's three outcomes in order. An empty first argument gives NOT_LOADED and writes
 * nothing. A version string writes the default server config under defaultconfigs. A later call
 * that finds the file already there reports ALREADY_PRESENT.
 */
package br.com.zalrerix.ompworld.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.integration.NativeServerConfigBootstrap.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeServerConfigBootstrapTest {
    @TempDir
    Path gameDir;

    @Test
    void writesOnlyWhereNoDefaultsExist() throws Exception {
        Path file = gameDir.resolve("defaultconfigs/mineminenomi-server.toml");
        assertEquals(Result.NOT_LOADED, NativeServerConfigBootstrap.install("", gameDir, "defaultconfigs"));
        assertFalse(Files.exists(file));

        assertEquals(Result.INSTALLED, NativeServerConfigBootstrap.install("1.20.1-0.10.0", gameDir, "defaultconfigs"));
        assertTrue(Files.readString(file).contains("\"Doriki Limit\" = 100000"));

        // The hand-edited value 7 must survive the next install unchanged.
        Files.writeString(file, "\"Doriki Limit\" = 7\n");
        assertEquals(Result.ALREADY_PRESENT, NativeServerConfigBootstrap.install("1.20.1-0.10.0", gameDir, "defaultconfigs"));
        assertEquals("\"Doriki Limit\" = 7\n", Files.readString(file));
    }
}
