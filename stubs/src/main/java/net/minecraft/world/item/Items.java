// Stand-in for Minecraft's Items: the vanilla items the code and its loot tables name, registered under their minecraft: ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));
    private static final Item LEAD = register("lead", new Item(new Item.Properties()));

    static {
        // The vanilla items that the mod's loot tables name.
        for (String id : new String[] {"apple", "bread", "cooked_cod", "golden_apple", "melon_slice", "string", "sweet_berries", "torch"}) {
            register(id, new Item(new Item.Properties()));
        }
    }

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
