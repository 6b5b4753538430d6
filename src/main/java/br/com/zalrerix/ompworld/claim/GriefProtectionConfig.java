/*
 * Holds one on/off switch for grief protection, read from ompworld/grief-protection.toml under the
 * Forge config directory. loadOrCreate writes the default text when the file is missing, then
 * scans every line for the enabled key. Until it runs, and after any I/O or runtime failure,
 * enabled() keeps reporting the last value set, which is true at start. The radius is not stored
 * here: it is read from the active world settings on every call.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class GriefProtectionConfig {
    /**
     * Starts true, so protection stays on when the file is never loaded or cannot be read.
     */
    private static boolean enabled = true;

    private GriefProtectionConfig() {
    }

    public static void loadOrCreate() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("ompworld").resolve("grief-protection.toml");
        try {
            Files.createDirectories(path.getParent());
            // An existing file is never rewritten, so edits made to it survive restarts.
            if (Files.notExists(path)) {
                Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8);
            }
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            OmpWorld.LOGGER.warn("Could not load grief protection config {}; using defaults.", path, ex);
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * The world's protectionRadius rule, so /island settings protectionradius takes effect at once.
     */
    public static int protectedBuildRadius() {
        return WorldGameplaySettings.active().protectionRadius();
    }

    private static void parse(List<String> lines) {
        for (String raw : lines) {
            // Text after the first '#' is dropped and quotes are removed, as in the other configs.
            String line = raw.split("#", 2)[0].trim();
            if (line.isBlank() || !line.contains("=")) {
                continue;
            }
            // Limit 2 keeps any further '=' inside the value; a later enabled line overrides an
            // earlier one.
            String[] parts = line.split("=", 2);
            if ("enabled".equals(parts[0].trim())) {
                // Any text other than "true" in any case gives false.
                enabled = Boolean.parseBoolean(parts[1].trim().replace("\"", ""));
            }
        }
    }

    private static String defaultConfig() {
        return """
                # Protege construcoes perto de blocos colocados pelos donos de ilhas com claim.
                # O raio e a regra do mundo protectionRadius (/island settings protectionradius).
                enabled = true
                """;
    }
}
