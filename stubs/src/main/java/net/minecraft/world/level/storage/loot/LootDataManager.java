// Stand-in for Minecraft's LootDataManager: the server's loot tables by id, read from loot table JSON.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new ConcurrentHashMap<>();

    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }

    public void put(ResourceLocation id, LootTable table) {
        tables.put(id, table);
    }

    public Set<ResourceLocation> ids() {
        return Set.copyOf(tables.keySet());
    }

    /**
     * Reads only pools with their conditions, entries, name and rolls; the game's parser also
     * applies functions, bonus rolls and entry conditions, which are ignored here.
     */
    public static LootTable parseTable(JsonObject json, Function<ResourceLocation, Item> items,
            Function<ResourceLocation, LootItemConditionType> conditions) {
        List<LootPool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<LootItemCondition> poolConditions = new ArrayList<>();
                if (pool.has("conditions")) {
                    for (JsonElement condition : pool.getAsJsonArray("conditions")) {
                        poolConditions.add(parseCondition(condition.getAsJsonObject(), conditions));
                    }
                }
                List<LootItem> entries = new ArrayList<>();
                if (pool.has("entries")) {
                    for (JsonElement entry : pool.getAsJsonArray("entries")) {
                        entries.add(parseEntry(entry.getAsJsonObject(), items));
                    }
                }
                String name = pool.has("name") ? pool.get("name").getAsString() : null;
                // A pool without rolls gets one roll here; the game's parser rejects such a pool.
                NumberProvider rolls = pool.has("rolls") ? parseNumber(pool.get("rolls")) : ConstantValue.m_165692_(1.0F);
                pools.add(new LootPool(name, rolls, poolConditions, entries));
            }
        }
        return new LootTable(pools);
    }

    private static LootItemCondition parseCondition(JsonObject json, Function<ResourceLocation, LootItemConditionType> conditions) {
        ResourceLocation id = new ResourceLocation(json.get("condition").getAsString());
        LootItemConditionType type = conditions.apply(id);
        if (type == null) throw new JsonParseException("Unknown loot condition " + id);
        return type.serializer().m_7561_(json, null);
    }

    private static LootItem parseEntry(JsonObject json, Function<ResourceLocation, Item> items) {
        String type = json.has("type") ? json.get("type").getAsString() : "minecraft:item";
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        switch (type) {
            case "minecraft:empty", "empty" -> {
                return new LootItem(null, weight);
            }
            case "minecraft:item", "item" -> {
                ResourceLocation id = new ResourceLocation(json.get("name").getAsString());
                Item item = items.apply(id);
                if (item == null) throw new JsonParseException("Unknown item " + id);
                return new LootItem(item, weight);
            }
            // Only empty and item entries are read; the game also accepts tag, loot_table,
            // alternatives, group and sequence entries, which throw here.
            default -> throw new JsonParseException("Unsupported loot entry type " + type);
        }
    }

    private static NumberProvider parseNumber(JsonElement json) {
        if (json.isJsonPrimitive()) return ConstantValue.m_165692_(json.getAsFloat());
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "minecraft:uniform";
        if (type.endsWith("constant")) return ConstantValue.m_165692_(object.get("value").getAsFloat());
        if (type.endsWith("uniform")) {
            float min = object.get("min").getAsFloat();
            float max = object.get("max").getAsFloat();
            return new NumberProvider() {
                @Override
                public float getFloat(LootContext context) {
                    return min + context.m_230907_().m_188501_() * (max - min);
                }

                @Override
                public int getInt(LootContext context) {
                    int low = Math.round(min);
                    int high = Math.max(low, Math.round(max));
                    return low + context.m_230907_().m_188503_(high - low + 1);
                }
            };
        }
        throw new JsonParseException("Unsupported number provider " + type);
    }
}
