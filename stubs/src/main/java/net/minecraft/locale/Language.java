// Stand-in for Minecraft's Language: the translation table that translatable components render with.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        // Values are passed on verbatim, unlike Minecraft, which rewrites %d and %f style format
        // codes to %s while loading.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) output.accept(entry.getKey(), entry.getValue().getAsString());
    }

    public static Language fromJson(InputStream stream) {
        Map<String, String> translations = new HashMap<>();
        loadFromJson(stream, translations::put);
        return new Language(translations);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
