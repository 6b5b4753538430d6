/*
 * Loads drop chances, regional multipliers and item ids for extra loot from a key = value text
 * file under config/ompworld, and writes a commented default file first if none exists. Values
 * live in static fields that start at the defaults and are read through the static getters.
 * Parsing changes only the keys it finds. If reading or parsing throws, a warning is logged and
 * fields keep whatever values they held at that point.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.OmpWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class EquipmentLootConfig {
	private static final Path CONFIG_PATH = Path.of("config", "ompworld", "equipment-loot.toml");

	/**
	 * These initial values match defaultConfig(), so missing keys and a failed load give the same
	 * settings as the default file.
	 */
	private static boolean enabled = true;
	private static double modMobDropChance = 0.025D;
	private static double chestDropChance = 0.025D;
	private static double grandLineLootMultiplier = 1.5D;
	private static double newWorldLootMultiplier = 2.0D;
	private static double mmnmLeadDropChance = 0.20D;
	private static String mmnmLeadDropItem = "minecraft:lead";
	private static double mmnmCharacterCreatorDropChance = 0.05D;
	private static String mmnmCharacterCreatorDropItem = "mineminenomi:character_creator";
	private static String mmnmBubblyCoralDropItem = "mineminenomi:bubbly_coral";

	private EquipmentLootConfig() {
	}

	public static void loadOrCreate() {
		try {
			// This also creates config/ompworld when missing, so the write below does not fail on
			// a fresh install.
			Files.createDirectories(CONFIG_PATH.getParent());
			if (Files.notExists(CONFIG_PATH)) {
				Files.writeString(CONFIG_PATH, defaultConfig(), StandardCharsets.UTF_8);
			}
			parse(Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException ex) {
			OmpWorld.LOGGER.warn("Could not load equipment loot config {}; using defaults.", CONFIG_PATH, ex);
		}
	}

	public static boolean enabled() { return enabled; }
	public static double modMobDropChance() { return modMobDropChance; }
	public static double chestDropChance() { return chestDropChance; }
	public static double grandLineLootMultiplier() { return grandLineLootMultiplier; }
	public static double newWorldLootMultiplier() { return newWorldLootMultiplier; }
	public static double mmnmLeadDropChance() { return mmnmLeadDropChance; }
	public static String mmnmLeadDropItem() { return mmnmLeadDropItem; }
	public static double mmnmCharacterCreatorDropChance() { return mmnmCharacterCreatorDropChance; }
	public static String mmnmCharacterCreatorDropItem() { return mmnmCharacterCreatorDropItem; }
	public static String mmnmBubblyCoralDropItem() { return mmnmBubblyCoralDropItem; }

	private static void parse(List<String> lines) {
		for (var raw : lines) {
			// Everything after the first '#' is dropped, including a '#' inside a quoted value.
			var line = raw.split("#", 2)[0].trim();
			if (line.isBlank() || !line.contains("=")) continue;
			// The limit of 2 keeps any further '=' inside the value.
			var parts = line.split("=", 2);
			var key = parts[0].trim();
			// Every double quote is removed, not only the surrounding pair, so "minecraft:lead"
			// becomes minecraft:lead.
			var value = parts[1].trim().replace("\"", "");

			switch (key) {
				// Any text other than "true" (case-insensitive) disables the feature.
				case "enabled" -> enabled = Boolean.parseBoolean(value);
				// Out-of-range numbers are clamped rather than rejected: 1.7 becomes 1.0 and -0.2
				// becomes 0.0.
				case "mod-mob-drop-chance" -> modMobDropChance = clampDouble(value, 0.0D, 1.0D);
				case "lootr-chest-drop-chance" -> chestDropChance = clampDouble(value, 0.0D, 1.0D);
				// Multipliers allow 0 to 10, so 25 is stored as 10.0.
				case "grand-line-loot-multiplier" -> grandLineLootMultiplier = clampDouble(value, 0.0D, 10.0D);
				case "new-world-loot-multiplier" -> newWorldLootMultiplier = clampDouble(value, 0.0D, 10.0D);
				case "mmnm-lead-drop-chance" -> mmnmLeadDropChance = clampDouble(value, 0.0D, 1.0D);
				// Item ids are stored as given, after quote removal, with no check that they
				// exist.
				case "mmnm-lead-drop-item" -> mmnmLeadDropItem = value;
				case "mmnm-character-creator-drop-chance" -> mmnmCharacterCreatorDropChance = clampDouble(value, 0.0D, 1.0D);
				case "mmnm-character-creator-drop-item" -> mmnmCharacterCreatorDropItem = value;
				case "mmnm-bubbly-coral-drop-item" -> mmnmBubblyCoralDropItem = value;
				// Unknown keys are ignored, so a misspelled key silently keeps its default.
				default -> {
				}
			}
		}
	}

	private static double clampDouble(String raw, double min, double max) {
		var value = Double.parseDouble(raw);
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The text must use exactly the keys parse() recognises; each default here matches the field
	 * initialisers.
	 */
	private static String defaultConfig() {
		return """
			# Adiciona roupas, armas e espadas do Mine Mine no Mi como loot raro.
			enabled = true

			# Chance por mob do Mine Mine no Mi morto por jogador.
			mod-mob-drop-chance = 0.025

			# Chance por bau gerado por loot table. Lootr usa essas tabelas ao abrir o bau.
			lootr-chest-drop-chance = 0.025

			# Multiplicadores regionais aplicados aos drops extras do OMPWorld.
			grand-line-loot-multiplier = 1.5
			new-world-loot-multiplier = 2.0

			# Drops fixos de mobs do Mine Mine no Mi mortos por jogador.
			mmnm-lead-drop-chance = 0.20
			mmnm-lead-drop-item = "minecraft:lead"
			mmnm-character-creator-drop-chance = 0.05
			mmnm-character-creator-drop-item = "mineminenomi:character_creator"
			# O Bubbly Coral usa a mesma chance configurada para o Character Creator.
			mmnm-bubbly-coral-drop-item = "mineminenomi:bubbly_coral"
			""";
	}
}
