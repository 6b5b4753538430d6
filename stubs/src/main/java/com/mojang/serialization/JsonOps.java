// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        // Input that is neither boolean nor number fails here with the "Not a number" message,
        // where DataFixerUpper's JsonOps reports "Not a boolean".
        return DynamicOps.super.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            // JsonNull elements stay as they are here, where DataFixerUpper's JsonOps gives null
            // in their place.
            return DataResult.success(StreamSupport.stream(array.spliterator(), false));
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Map.Entry<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            // JsonNull values also stay as they are, where DataFixerUpper's JsonOps gives null.
            return DataResult.success(object.entrySet().stream()
                    .map(entry -> Map.entry(new JsonPrimitive(entry.getKey()), entry.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input instanceof JsonObject object) {
            Map<U, U> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue())));
            return outOps.createMap(map);
        }
        if (input instanceof JsonArray array) {
            return outOps.createList(StreamSupport.stream(array.spliterator(), false).map(element -> convertTo(outOps, element)));
        }
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isString()) return outOps.createString(primitive.getAsString());
        if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
        // Numbers are typed by Java class or, for parsed text, by their digits: "5" gives
        // createInt and "1.5" gives createDouble here, where DataFixerUpper picks the smallest
        // exact type, byte and float.
        Number number = primitive.getAsNumber();
        if (number instanceof Byte value) return outOps.createByte(value);
        if (number instanceof Short value) return outOps.createShort(value);
        if (number instanceof Integer value) return outOps.createInt(value);
        if (number instanceof Long value) return outOps.createLong(value);
        if (number instanceof Float value) return outOps.createFloat(value);
        if (number instanceof Double value) return outOps.createDouble(value);
        String text = number.toString();
        if (text.contains(".") || text.contains("e") || text.contains("E")) {
            return outOps.createDouble(new BigDecimal(text).doubleValue());
        }
        BigInteger value = new BigInteger(text);
        if (value.bitLength() < 32) return outOps.createInt(value.intValue());
        if (value.bitLength() < 64) return outOps.createLong(value.longValue());
        return outOps.createDouble(value.doubleValue());
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
