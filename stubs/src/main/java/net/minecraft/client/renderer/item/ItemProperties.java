// Stand-in for Minecraft's ItemProperties: item model properties registered per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, ignored -> new HashMap<>()).put(name, property);
        return property;
    }

    public static ClampedItemPropertyFunction get(Item item, ResourceLocation name) {
        // Only per-item properties are found; Minecraft first checks the generic properties shared
        // by all items.
        Map<ResourceLocation, ClampedItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }
}
