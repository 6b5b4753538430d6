/*
 * Looks up addon fruit display names in a UTF-8 properties file on the classpath, keyed by the
 * full ResourceLocation string. The file is read once when the class initializes, and name returns
 * the caller's fallback for any id that has no entry.
 */
package br.com.zalrerix.ompworld.fruit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.minecraft.resources.ResourceLocation;

public final class AddonFruitNames {
	private static final Properties NAMES = load();

	private AddonFruitNames() {}

	private static Properties load() {
		Properties names = new Properties();
		try (InputStream stream = AddonFruitNames.class.getResourceAsStream("/ompworld-addon-fruits.properties")) {
			if (stream == null) {
				throw new IllegalStateException("Missing addon fruit names");
			}
			names.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} catch (IOException failure) {
			throw new ExceptionInInitializerError(failure);
		}
		return names;
	}

	public static String name(ResourceLocation id, String fallback) {
		return NAMES.getProperty(id.toString(), fallback);
	}
}
