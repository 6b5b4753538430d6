// Stand-in for Minecraft's GsonHelper: typed reads from JSON objects with defaults.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

/**
 * Errors quote the element itself; Minecraft's name its JSON type.
 */
public class GsonHelper {
    public static float m_13820_(JsonObject json, String member, float fallback) {
        if (!json.has(member)) return fallback;
        JsonElement element = json.get(member);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + member + " to be a Float, was " + element);
        }
        return element.getAsFloat();
    }
}
