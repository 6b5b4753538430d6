/*
 * Reads a small key = value file under config/ompworld, writing a default copy first if none
 * exists, and holds the values in static fields behind the accessors. Hearts become health points
 * at two per heart on the way out, and the sync interval is floored at 20 ticks. Until
 * loadOrCreate runs, the accessors return the field initializers, which match the default file.
 */
package br.com.zalrerix.ompworld.stats;

import br.com.zalrerix.ompworld.OmpWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class DorikiHealthConfig {
    private static final Path CONFIG_PATH = Path.of("config", "ompworld", "doriki-health.toml");

    private static boolean enabled = true;
    private static HealthMode mode = HealthMode.NATIVE;
    private static double minHearts = 10.0D;
    private static double maxHeartsAtDorikiLimit = 500.0D;
    private static int syncIntervalTicks = 40;

    private DorikiHealthConfig() {
    }

    public static void loadOrCreate() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, defaultConfig(), StandardCharsets.UTF_8);
            }
            parse(Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            OmpWorld.LOGGER.warn("Could not load Doriki health config {}; using defaults.", CONFIG_PATH, ex);
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    public static HealthMode mode() {
        return mode;
    }

    public static double minHealth() {
        return minHearts * 2.0D;
    }

    public static double maxHealthAtDorikiLimit() {
        return maxHeartsAtDorikiLimit * 2.0D;
    }

    public static int syncIntervalTicks() {
        return Math.max(20, syncIntervalTicks);
    }

    private static void parse(List<String> lines) {
        for (String raw : lines) {
            // Everything after the first # is ignored, and lines without = are skipped.
            String line = raw.split("#", 2)[0].trim();
            if (line.isBlank() || !line.contains("=")) {
                continue;
            }

            String[] parts = line.split("=", 2);
            String key = parts[0].trim();
            // Quotes are stripped, so mode = "custom" and mode = custom read the same. Unknown
            // keys are ignored.
            String value = parts[1].trim().replace("\"", "");
            switch (key) {
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                case "mode" -> mode = HealthMode.from(value);
                case "min-hearts" -> minHearts = clampDouble(value, 1.0D, 150.0D);
                // The lower bound is whatever minHearts holds when this line is read. If this key
                // comes before min-hearts in the file, it is clamped against the previous minimum.
                case "max-hearts-at-doriki-limit" -> maxHeartsAtDorikiLimit = clampDouble(value, minHearts, 500.0D);
                case "sync-interval-ticks" -> syncIntervalTicks = clampInt(value, 20, 1200);
                default -> {
                }
            }
        }
    }

    private static int clampInt(String raw, int min, int max) {
        int value = Integer.parseInt(raw);
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(String raw, double min, double max) {
        // A non-numeric value throws NumberFormatException here, which is caught only in
        // loadOrCreate.
        double value = Double.parseDouble(raw);
        return Math.max(min, Math.min(max, value));
    }

    private static String defaultConfig() {
        return """
                # Vida base ganha por Doriki. Buffs, transformacoes e morphs continuam somando por cima.
                enabled = true

                # native = usa o estilo original de coracoes do Mine Mine no Mi.
                # custom = usa o modificador de vida do OMP, mantido apenas para compatibilidade.
                mode = "native"

                # Vida base sem Doriki. 10 coracoes = 20 HP vanilla.
                min-hearts = 10.0

                # Vida base ao atingir o Doriki Limit do Mine Mine no Mi.
                # No modo native, ajuste Health Gain Frequency no mineminenomi-server.toml.
                max-hearts-at-doriki-limit = 500.0

                # Frequencia de resync para limpar bonus antigo e acompanhar alteracoes externas.
                sync-interval-ticks = 40
                """;
    }

    public enum HealthMode {
        NATIVE,
        CUSTOM;

        static HealthMode from(String raw) {
            if (raw == null) {
                return NATIVE;
            }
            // Any text other than custom, in any letter case, maps to NATIVE.
            return "custom".equalsIgnoreCase(raw.trim()) ? CUSTOM : NATIVE;
        }
    }
}
