/*
 * Keeps the Reverse Mountain channel spawn settings in static fields and fills them from a key =
 * value file in the config folder, writing a default file first when none exists. Callers run
 * loadOrCreate before trusting the getters; until then, and for any key the file leaves out, the
 * field initializers apply. A load only overwrites the keys it reads, so a second load keeps
 * earlier values for keys since removed from the file.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.OmpWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ReverseMountainSpawnConfig {
    private static boolean enabled = true;
    /**
     * At 20 ticks a second, 200 ticks is 10 seconds between attempts.
     */
    private static int attemptCooldownTicks = 200;
    private static double attemptChance = 0.5D;
    private static int maxNearby = 12;
    private static int minGroup = 2;
    private static int maxGroup = 5;
    private static int minRadius = 12;
    private static int maxRadius = 40;

    private ReverseMountainSpawnConfig() {
    }

    /**
     * Keys are applied in file order; a value that is not a number ends the load, so keys after it
     * keep their previous values.
     */
    public static void loadOrCreate() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("ompworld").resolve("reverse-mountain-spawns.toml");
        try {
            Files.createDirectories(path.getParent());
            // Only a missing file is written; an existing one is read as it stands, and an empty
            // one changes nothing.
            if (Files.notExists(path)) {
                Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8);
            }
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            OmpWorld.LOGGER.warn("Could not load Reverse Mountain spawn config {}; using defaults.", path, ex);
        }
    }

    public static boolean enabled() { return enabled; }
    public static int attemptCooldownTicks() { return attemptCooldownTicks; }
    public static double attemptChance() { return attemptChance; }
    public static int maxNearby() { return maxNearby; }
    public static int minGroup() { return minGroup; }
    public static int maxGroup() { return maxGroup; }
    public static int minRadius() { return minRadius; }
    public static int maxRadius() { return maxRadius; }

    private static void parse(List<String> lines) {
        for (String raw : lines) {
            // Text after the first '#' is dropped and quotes are removed, as in the other configs.
            String line = raw.split("#", 2)[0].trim();
            // Lines with no '=' once the comment is cut, such as section headers, are skipped.
            if (line.isBlank() || !line.contains("=")) {
                continue;
            }
            // The limit of 2 keeps any later '=' inside the value.
            String[] parts = line.split("=", 2);
            String value = parts[1].trim().replace("\"", "");
            // Unknown keys are ignored; out-of-range numbers are pulled to the nearest bound.
            switch (parts[0].trim()) {
                // parseBoolean never throws: only "true", in any letter case, gives true, and any
                // other text turns spawning off.
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                // 72_000 ticks is one hour at 20 ticks a second.
                case "attempt-cooldown-ticks" -> attemptCooldownTicks = clampInt(value, 0, 72_000);
                // Clamped to 0..1 by hand, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
                case "attempt-chance" -> attemptChance = Math.max(0.0D, Math.min(1.0D, Double.parseDouble(value)));
                case "max-nearby" -> maxNearby = clampInt(value, 0, 64);
                case "min-group" -> minGroup = clampInt(value, 0, 16);
                case "max-group" -> maxGroup = clampInt(value, 0, 16);
                case "min-radius" -> minRadius = clampInt(value, 0, 128);
                case "max-radius" -> maxRadius = clampInt(value, 0, 128);
                default -> {
                }
            }
        }
    }

    /**
     * Parses, then clamps: clampInt("20", 0, 16) gives 16 and "-3" gives 0, while a decimal such
     * as "2.5" or a number past the int range throws.
     */
    private static int clampInt(String raw, int min, int max) {
        return Math.max(min, Math.min(max, Integer.parseInt(raw)));
    }

    /**
     * The keys here match the parse switch and the values match the field initializers.
     */
    private static String defaultConfig() {
        return """
                # Grupos de criaturas marinhas no canal da Reverse Mountain.
                enabled = true

                # Ticks entre tentativas por jogador (20 ticks = 1 segundo) e chance de cada tentativa.
                attempt-cooldown-ticks = 200
                attempt-chance = 0.5

                # Limite de criaturas do canal por perto, tamanho do grupo e distancia ao jogador.
                max-nearby = 12
                min-group = 2
                max-group = 5
                min-radius = 12
                max-radius = 40
                """;
    }
}
