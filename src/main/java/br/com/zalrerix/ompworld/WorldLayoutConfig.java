/*
 * Holds the world's radius, half-height and corner radius in static fields, read from a small key
 * = value file under config/ompworld. loadOrCreate writes a default file if none exists, then
 * either migrates a file that carries only a legacy generated radius, rewriting it with current
 * defaults, or parses it with minimum and consistency clamps. Callers read the result through the
 * static getters, which return the built-in values until a load succeeds.
 */
package br.com.zalrerix.ompworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class WorldLayoutConfig {
    public static final int DEFAULT_WORLD_RADIUS = 64_000;
    public static final int DEFAULT_WORLD_HALF_HEIGHT = 48_000;
    public static final int DEFAULT_WORLD_CORNER_RADIUS = 12_000;
    /**
     * A file whose only setting is one of these radii is treated as an old generated file and
     * overwritten with the current defaults.
     */
    private static final List<Integer> LEGACY_DEFAULT_WORLD_RADII = List.of(12500, 15000, 48000);
    /**
     * Lower bounds applied by parse; they equal the defaults, so a configured value below the
     * default is raised to it.
     */
    public static final int MIN_WORLD_RADIUS = 64_000;
    public static final int MIN_WORLD_HALF_HEIGHT = 48_000;
    private static final Path CONFIG_PATH = Path.of("config", "ompworld", "world-layout.toml");

    /**
     * These starting values keep the getters usable if loadOrCreate fails or is never called.
     */
    private static int worldRadius = MIN_WORLD_RADIUS;
    private static int worldHalfHeight = MIN_WORLD_HALF_HEIGHT;
    private static int worldCornerRadius = DEFAULT_WORLD_CORNER_RADIUS;

    private WorldLayoutConfig() {
    }

    /**
     * Catching RuntimeException covers NumberFormatException from a non-numeric value; parse
     * assigns the fields only at its end, so a failed parse keeps the prior values, while a failed
     * rewrite during migration leaves the new defaults already set.
     */
    public static void loadOrCreate() {
        try {
            // The directory is relative to the working directory and is created before the
            // existence check so the first write has a parent.
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, defaultConfig(), StandardCharsets.UTF_8);
            }
            List<String> lines = Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8);
            // Migration and parsing exclude each other: a migrated file has just been replaced
            // with defaults that are already in the fields.
            if (!migrateGeneratedDefault(lines)) {
                parse(lines);
            }
        } catch (IOException | RuntimeException ex) {
            OmpWorld.LOGGER.warn("Could not load world layout config {}; using defaults.", CONFIG_PATH, ex);
        }
    }

    public static int worldRadius() {
        return worldRadius;
    }

    public static int worldHalfHeight() {
        return worldHalfHeight;
    }

    public static int worldCornerRadius() {
        return worldCornerRadius;
    }

    /**
     * For each line, text after '#' is dropped, the rest is split on the first '=', quotes are
     * removed from the value, and the last value for each known key wins; unknown keys are
     * ignored.
     */
    private static void parse(List<String> lines) {
        int configuredRadius = DEFAULT_WORLD_RADIUS;
        int configuredHalfHeight = DEFAULT_WORLD_HALF_HEIGHT;
        int configuredCornerRadius = DEFAULT_WORLD_CORNER_RADIUS;
        for (String raw : lines) {
            String line = raw.split("#", 2)[0].trim();
            if (line.isBlank() || !line.contains("=")) {
                continue;
            }
            String[] parts = line.split("=", 2);
            String key = parts[0].trim();
            String value = parts[1].trim().replace("\"", "");
            if ("world-radius".equals(key)) {
                configuredRadius = Integer.parseInt(value);
            } else if ("world-half-height".equals(key)) {
                configuredHalfHeight = Integer.parseInt(value);
            } else if ("world-corner-radius".equals(key)) {
                configuredCornerRadius = Integer.parseInt(value);
            }
        }
        // Worked example: world-radius = 70000, world-half-height = 30000, world-corner-radius =
        // -5 gives radius 70000, half-height raised to 48000, and corner clamped to 0.
        if (configuredRadius < MIN_WORLD_RADIUS) {
            OmpWorld.LOGGER.warn("world-radius={} is below the minimum {}; using {}.",
                    configuredRadius, MIN_WORLD_RADIUS, MIN_WORLD_RADIUS);
            configuredRadius = MIN_WORLD_RADIUS;
        }
        if (configuredHalfHeight < MIN_WORLD_HALF_HEIGHT) {
            OmpWorld.LOGGER.warn("world-half-height={} is below the minimum {}; using {}.",
                    configuredHalfHeight, MIN_WORLD_HALF_HEIGHT, MIN_WORLD_HALF_HEIGHT);
            configuredHalfHeight = MIN_WORLD_HALF_HEIGHT;
        }
        // Half-height is capped at the radius and the corner at the smaller of both, e.g. radius
        // 70000 with half-height 90000 gives half-height 70000.
        configuredHalfHeight = Math.min(configuredHalfHeight, configuredRadius);
        configuredCornerRadius = Math.max(0, Math.min(configuredCornerRadius,
                Math.min(configuredRadius, configuredHalfHeight)));

        // All three fields change together after every clamp, so an exception earlier in parse
        // never leaves them half updated.
        worldRadius = configuredRadius;
        worldHalfHeight = configuredHalfHeight;
        worldCornerRadius = configuredCornerRadius;
    }

    /**
     * Sets the defaults in memory before rewriting the file, then returns true so loadOrCreate
     * skips parse.
     */
    private static boolean migrateGeneratedDefault(List<String> lines) throws IOException {
        Integer legacyRadius = generatedLegacyRadius(lines);
        if (legacyRadius == null) {
            return false;
        }
        worldRadius = DEFAULT_WORLD_RADIUS;
        worldHalfHeight = DEFAULT_WORLD_HALF_HEIGHT;
        worldCornerRadius = DEFAULT_WORLD_CORNER_RADIUS;
        Files.writeString(CONFIG_PATH, defaultConfig(), StandardCharsets.UTF_8);
        OmpWorld.LOGGER.info("Updated generated world-radius from {} to {}.", legacyRadius, DEFAULT_WORLD_RADIUS);
        return true;
    }

    /**
     * Returns a legacy radius only when every non-blank line, comments stripped, starts with
     * world-radius and one matches a legacy value once spaces are removed; any other key, such as
     * world-half-height, yields null and the file is parsed normally. With several matching lines
     * the last one wins.
     */
    private static Integer generatedLegacyRadius(List<String> lines) {
        Integer foundRadius = null;
        for (String raw : lines) {
            String line = raw.split("#", 2)[0].trim();
            if (line.isBlank()) {
                continue;
            }
            if (!line.startsWith("world-radius")) {
                return null;
            }
            String compact = line.replace(" ", "");
            for (int legacyRadius : LEGACY_DEFAULT_WORLD_RADII) {
                if (compact.equals("world-radius=" + legacyRadius)) {
                    foundRadius = legacyRadius;
                }
            }
        }
        return foundRadius;
    }

    /**
     * Template filled with the current defaults, used both for the first write and for migration.
     */
    private static String defaultConfig() {
        return """
                # One Piece world dimensions in blocks. Width remains 128000 blocks.
                # The compact v11 navigable area is 128000 x 96000 with rounded corners.
                world-radius = %d
                world-half-height = %d
                world-corner-radius = %d
                """.formatted(DEFAULT_WORLD_RADIUS, DEFAULT_WORLD_HALF_HEIGHT, DEFAULT_WORLD_CORNER_RADIUS);
    }
}
