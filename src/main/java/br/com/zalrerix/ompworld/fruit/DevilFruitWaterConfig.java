/*
 * Holds the devil fruit water settings as static fields that start at built-in defaults.
 * loadOrCreate writes a default file on first run and then parses it line by line, clamping each
 * numeric value into a fixed range before storing it. The getters return the current fields, so
 * callers see new values as soon as loading finishes.
 */
package br.com.zalrerix.ompworld.fruit;

import br.com.zalrerix.ompworld.OmpWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class DevilFruitWaterConfig {
	private static final Path CONFIG_PATH = Path.of("config", "ompworld", "devil-fruit-water.toml");

	private static boolean enabled = true;
	private static int killTimeSeconds = 25;
	private static int damageIntervalTicks = 20;
	private static int movementSlowdownAmplifier = 0;
	private static double surfaceMaxSinkSpeed = 0.0D;
	private static double underwaterRiseSpeed = 0.04D;
	private static double crouchDiveSpeed = -0.06D;

	private DevilFruitWaterConfig() {
	}

	/**
	 * A failure while reading, writing or parsing is only logged. Fields assigned from lines
	 * before the failing one keep their new values, and the rest keep whatever they held before.
	 */
	public static void loadOrCreate() {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			if (Files.notExists(CONFIG_PATH)) {
				Files.writeString(CONFIG_PATH, defaultConfig(), StandardCharsets.UTF_8);
			}

			parse(Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException ex) {
			OmpWorld.LOGGER.warn("Could not load devil fruit water config {}; using defaults.", CONFIG_PATH, ex);
		}
	}

	public static boolean enabled() {
		return enabled;
	}

	public static int killTimeSeconds() {
		return killTimeSeconds;
	}

	public static int damageIntervalTicks() {
		return damageIntervalTicks;
	}

	public static int movementSlowdownAmplifier() {
		return movementSlowdownAmplifier;
	}

	public static double surfaceMaxSinkSpeed() {
		return surfaceMaxSinkSpeed;
	}

	public static double underwaterRiseSpeed() {
		return underwaterRiseSpeed;
	}

	public static double crouchDiveSpeed() {
		return crouchDiveSpeed;
	}

	private static void parse(List<String> lines) {
		for (String raw : lines) {
			// Everything after the first # is dropped, so a value cannot contain #, and lines
			// without = are ignored.
			String line = raw.split("#", 2)[0].trim();
			if (line.isBlank() || !line.contains("=")) {
				continue;
			}

			String[] parts = line.split("=", 2);
			String key = parts[0].trim();
			// Splitting on the first = keeps any later = in the value, and double quotes are
			// stripped so enabled = "true" still parses.
			String value = parts[1].trim().replace("\"", "");

			// Unknown keys are skipped and a repeated key keeps its last value.
			// Boolean.parseBoolean gives false for anything but true, in any letter case.
			switch (key) {
				case "enabled" -> enabled = Boolean.parseBoolean(value);
				case "kill-time-seconds" -> killTimeSeconds = clampInt(value, 5, 120);
				case "damage-interval-ticks" -> damageIntervalTicks = clampInt(value, 10, 100);
				case "movement-slowdown-amplifier" -> movementSlowdownAmplifier = clampInt(value, 0, 4);
				case "surface-max-sink-speed" -> surfaceMaxSinkSpeed = clampDouble(value, -0.2D, 0.1D);
				case "underwater-rise-speed" -> underwaterRiseSpeed = clampDouble(value, 0.0D, 0.2D);
				case "crouch-dive-speed" -> crouchDiveSpeed = clampDouble(value, -0.3D, 0.0D);
				default -> {
				}
			}
		}
	}

	/**
	 * A non-integer such as 2.5 throws NumberFormatException, which stops parsing. Otherwise the
	 * value is pinned into range, so kill-time-seconds = 200 becomes 120 and 1 becomes 5.
	 */
	private static int clampInt(String raw, int min, int max) {
		int value = Integer.parseInt(raw);
		return Math.max(min, Math.min(max, value));
	}

	private static double clampDouble(String raw, double min, double max) {
		double value = Double.parseDouble(raw);
		return Math.max(min, Math.min(max, value));
	}

	private static String defaultConfig() {
		return """
				# Controla a fraqueza de usuarios de Akuma no Mi na agua.
				enabled = true

				# Tempo aproximado ate morrer se permanecer na agua sem sair.
				kill-time-seconds = 25

				# 20 ticks = dano uma vez por segundo.
				damage-interval-ticks = 20

				# 0 = Slowness I. Valores maiores deixam mais pesado.
				movement-slowdown-amplifier = 0

				# Velocidades verticais minimas aplicadas enquanto esta na agua.
				surface-max-sink-speed = 0.0
				underwater-rise-speed = 0.04
				crouch-dive-speed = -0.06
				""";
	}
}
