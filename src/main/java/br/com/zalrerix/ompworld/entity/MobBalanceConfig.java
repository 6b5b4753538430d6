/*
 * Loads ompworld/mob-balance.toml into static fields and serves them through getters, writing the
 * default text first when the file is missing. parse applies each recognised key as it meets it
 * and clamps every number to a fixed range per key. It never resets fields, so a key absent from
 * the file keeps its field's default or the value from an earlier load. The field defaults equal
 * the values in the default text, so a missing file and an untouched default file give the same
 * settings.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.OmpWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Settings of the weak-faction and Mariejois spawners. Values that come in pairs are chosen by a
 * flag: night or day, Red Line or the rest of Mariejois territory.
 */
public final class MobBalanceConfig {
    /**
     * Master switch read by enabled(); the per-spawner switches below are separate from it.
     */
    private static boolean enabled = true;
    private static boolean weakFactionEnabled = true;
    /**
     * Cooldowns in ticks, clamped to 0..72000, which at 20 ticks a second is one hour.
     */
    private static int weakFactionCooldownDay = 1200;
    private static int weakFactionCooldownNight = 600;
    /**
     * Attempt chances, clamped to 0.0..1.0.
     */
    private static double weakFactionChanceDay = 0.35D;
    private static double weakFactionChanceNight = 0.6D;
    /**
     * Nearby cap clamped to 0..64, and each group size to 0..16.
     */
    private static int weakFactionMaxNearby = 6;
    private static int weakFactionMinGroup = 1;
    private static int weakFactionMaxGroup = 3;
    /**
     * Spawn distances from the player, clamped to 0..128 blocks.
     */
    private static int weakFactionMinRadius = 24;
    private static int weakFactionMaxRadius = 48;
    private static boolean mariejoisEnabled = true;
    /**
     * Mariejois cooldowns and chances, each with a Red Line twin, in the same ranges as the
     * weak-faction ones.
     */
    private static int mariejoisCooldown = 400;
    private static int mariejoisCooldownRedLine = 400;
    private static double mariejoisChance = 0.5D;
    private static double mariejoisChanceRedLine = 0.5D;
    /**
     * Caps near the player, 0..64, each with a Red Line variant chosen by the getters' flag.
     */
    private static int mariejoisVillagerMax = 6;
    private static int mariejoisVillagerMaxRedLine = 6;
    private static int mariejoisDragonMax = 2;
    private static int mariejoisDragonMaxRedLine = 2;
    /**
     * Draw weights, 0..100. With the defaults 3 and 1 the dragon share is 1 / (3 + 1) = 25%, as
     * the default file says.
     */
    private static int mariejoisVillagerWeight = 3;
    private static int mariejoisVillagerWeightRedLine = 3;
    private static int mariejoisDragonWeight = 1;
    private static int mariejoisDragonWeightRedLine = 1;
    /**
     * Radii for the Mariejois spawner, 0..128, with no Red Line variant.
     */
    private static int mariejoisMinRadius = 16;
    private static int mariejoisMaxRadius = 48;

    private MobBalanceConfig() {
    }

    /**
     * Keys are applied in file order; a value that is not a number ends the load, so keys after it
     * keep their previous values.
     */
    public static void loadOrCreate() {
        // Same directory as the grief protection config; it is created if needed before the file
        // is written.
        Path path = FMLPaths.CONFIGDIR.get().resolve("ompworld").resolve("mob-balance.toml");
        try {
            Files.createDirectories(path.getParent());
            // An existing file is never rewritten, so edits survive restarts.
            if (Files.notExists(path)) {
                Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8);
            }
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            OmpWorld.LOGGER.warn("Could not load mob balance config {}; using defaults.", path, ex);
        }
    }

    public static boolean enabled() { return enabled; }
    public static boolean weakFactionSpawnsEnabled() { return weakFactionEnabled; }
    /**
     * A true night flag picks the night value, e.g. 600 ticks instead of 1200 with the defaults.
     */
    public static int weakFactionCooldownTicks(boolean night) { return night ? weakFactionCooldownNight : weakFactionCooldownDay; }
    public static double weakFactionAttemptChance(boolean night) { return night ? weakFactionChanceNight : weakFactionChanceDay; }
    public static int weakFactionMaxNearby() { return weakFactionMaxNearby; }
    public static int weakFactionMinGroup() { return weakFactionMinGroup; }
    public static int weakFactionMaxGroup() { return weakFactionMaxGroup; }
    public static int weakFactionMinRadius() { return weakFactionMinRadius; }
    public static int weakFactionMaxRadius() { return weakFactionMaxRadius; }
    public static boolean mariejoisSpawnsEnabled() { return mariejoisEnabled; }
    /**
     * The flag picks the value of the -red-line key; false gives the one for the rest of the
     * territory.
     */
    public static int mariejoisCooldownTicks(boolean inRedLine) { return inRedLine ? mariejoisCooldownRedLine : mariejoisCooldown; }
    public static double mariejoisAttemptChance(boolean inRedLine) { return inRedLine ? mariejoisChanceRedLine : mariejoisChance; }
    public static int mariejoisVillagerMaxNearby(boolean redLine) { return redLine ? mariejoisVillagerMaxRedLine : mariejoisVillagerMax; }
    public static int mariejoisCelestialDragonMaxNearby(boolean redLine) { return redLine ? mariejoisDragonMaxRedLine : mariejoisDragonMax; }
    public static int mariejoisVillagerWeight(boolean redLine) { return redLine ? mariejoisVillagerWeightRedLine : mariejoisVillagerWeight; }
    public static int mariejoisCelestialDragonWeight(boolean redLine) { return redLine ? mariejoisDragonWeightRedLine : mariejoisDragonWeight; }
    public static int mariejoisMinRadius() { return mariejoisMinRadius; }
    public static int mariejoisMaxRadius() { return mariejoisMaxRadius; }

    private static void parse(List<String> lines) {
        // Each line is handled on its own, so for a repeated key the last one wins.
        for (String raw : lines) {
            // Text after the first '#' is dropped and quotes are removed, as in the other configs.
            String line = raw.split("#", 2)[0].trim();
            // Blank lines, comments and lines without '=' are skipped. A line like
            // weak-faction-max-group= gives an empty value, which parseInt rejects.
            if (line.isBlank() || !line.contains("=")) {
                continue;
            }
            String[] parts = line.split("=", 2);
            // Quotes and spaces are stripped before any parse: mariejois-chance = "0.8" # note
            // yields 0.8.
            String value = parts[1].trim().replace("\"", "");
            // Unknown keys are ignored; out-of-range numbers are pulled to the nearest bound.
            switch (parts[0].trim()) {
                // parseBoolean ignores case and gives false for anything but true, so a value such
                // as yes or 1 turns a switch off.
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                case "weak-faction-enabled" -> weakFactionEnabled = Boolean.parseBoolean(value);
                // A decimal such as 1200.5 makes parseInt throw, which ends the load in
                // loadOrCreate with the earlier keys kept.
                case "weak-faction-cooldown-ticks-day" -> weakFactionCooldownDay = clampInt(value, 0, 72_000);
                case "weak-faction-cooldown-ticks-night" -> weakFactionCooldownNight = clampInt(value, 0, 72_000);
                case "weak-faction-chance-day" -> weakFactionChanceDay = clampDouble(value);
                case "weak-faction-chance-night" -> weakFactionChanceNight = clampDouble(value);
                case "weak-faction-max-nearby" -> weakFactionMaxNearby = clampInt(value, 0, 64);
                case "weak-faction-min-group" -> weakFactionMinGroup = clampInt(value, 0, 16);
                case "weak-faction-max-group" -> weakFactionMaxGroup = clampInt(value, 0, 16);
                case "weak-faction-min-radius" -> weakFactionMinRadius = clampInt(value, 0, 128);
                case "weak-faction-max-radius" -> weakFactionMaxRadius = clampInt(value, 0, 128);
                case "mariejois-enabled" -> mariejoisEnabled = Boolean.parseBoolean(value);
                case "mariejois-cooldown-ticks" -> mariejoisCooldown = clampInt(value, 0, 72_000);
                case "mariejois-cooldown-ticks-red-line" -> mariejoisCooldownRedLine = clampInt(value, 0, 72_000);
                case "mariejois-chance" -> mariejoisChance = clampDouble(value);
                case "mariejois-chance-red-line" -> mariejoisChanceRedLine = clampDouble(value);
                case "mariejois-villager-max-nearby" -> mariejoisVillagerMax = clampInt(value, 0, 64);
                case "mariejois-villager-max-nearby-red-line" -> mariejoisVillagerMaxRedLine = clampInt(value, 0, 64);
                case "mariejois-celestial-dragon-max-nearby" -> mariejoisDragonMax = clampInt(value, 0, 64);
                case "mariejois-celestial-dragon-max-nearby-red-line" -> mariejoisDragonMaxRedLine = clampInt(value, 0, 64);
                case "mariejois-villager-weight" -> mariejoisVillagerWeight = clampInt(value, 0, 100);
                case "mariejois-villager-weight-red-line" -> mariejoisVillagerWeightRedLine = clampInt(value, 0, 100);
                case "mariejois-celestial-dragon-weight" -> mariejoisDragonWeight = clampInt(value, 0, 100);
                case "mariejois-celestial-dragon-weight-red-line" -> mariejoisDragonWeightRedLine = clampInt(value, 0, 100);
                case "mariejois-min-radius" -> mariejoisMinRadius = clampInt(value, 0, 128);
                case "mariejois-max-radius" -> mariejoisMaxRadius = clampInt(value, 0, 128);
                default -> {
                }
            }
        }
    }

    /**
     * Parses first, then clamps. With bounds 0..72000, 100000 gives min(72000, 100000) = 72000 and
     * then max(0, 72000) = 72000, while -5 gives 0. Text that is not a whole number in int range
     * throws NumberFormatException.
     */
    private static int clampInt(String raw, int min, int max) {
        return Math.max(min, Math.min(max, Integer.parseInt(raw)));
    }

    /**
     * 1.5 gives 1.0 and -0.2 gives 0.0; text that is not a number throws.
     */
    private static double clampDouble(String raw) {
        return Math.max(0.0D, Math.min(1.0D, Double.parseDouble(raw)));
    }

    /**
     * Lists every recognised key with the same value as its field's default; it is written only
     * when the file is missing.
     */
    private static String defaultConfig() {
        return """
                # Spawns controlados de mobs do Mine Mine no Mi perto dos jogadores.
                enabled = true

                # Grupos pequenos de marines, piratas, bandidos e revolucionarios fracos.
                # Com isto ligado, os spawns naturais desses mobs no mundo One Piece sao bloqueados.
                weak-faction-enabled = true
                # Ticks entre tentativas por jogador (20 ticks = 1 segundo) e chance de cada tentativa.
                weak-faction-cooldown-ticks-day = 1200
                weak-faction-cooldown-ticks-night = 600
                weak-faction-chance-day = 0.35
                weak-faction-chance-night = 0.6
                # Limite de mobs de faccao por perto, tamanho do grupo e distancia ao jogador.
                weak-faction-max-nearby = 6
                weak-faction-min-group = 1
                weak-faction-max-group = 3
                weak-faction-min-radius = 24
                weak-faction-max-radius = 48

                # Aldeoes e Celestial Dragons no territorio de Mariejois.
                # As chaves -red-line valem em cima da Red Line; as outras no resto do territorio.
                mariejois-enabled = true
                mariejois-cooldown-ticks = 400
                mariejois-cooldown-ticks-red-line = 400
                mariejois-chance = 0.5
                mariejois-chance-red-line = 0.5
                mariejois-villager-max-nearby = 6
                mariejois-villager-max-nearby-red-line = 6
                mariejois-celestial-dragon-max-nearby = 2
                mariejois-celestial-dragon-max-nearby-red-line = 2
                # Pesos do sorteio: 3 e 1 dao 25% de Celestial Dragons.
                mariejois-villager-weight = 3
                mariejois-villager-weight-red-line = 3
                mariejois-celestial-dragon-weight = 1
                mariejois-celestial-dragon-weight-red-line = 1
                mariejois-min-radius = 16
                mariejois-max-radius = 48
                """;
    }
}
