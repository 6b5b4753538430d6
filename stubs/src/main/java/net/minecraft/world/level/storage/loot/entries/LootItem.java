// Stand-in for Minecraft's LootItem: a weighted loot pool entry that yields one item (or nothing when empty).
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's LootItem, this entry has only an item and a weight: no quality, conditions or
 * functions.
 */
public final class LootItem {
    private final Item item;
    private final int weight;

    public LootItem(Item item, int weight) {
        this.item = item;
        this.weight = weight;
    }

    public static Builder m_79579_(Item item) {
        return new Builder(item);
    }

    public int weight() {
        return weight;
    }

    public ItemStack createItemStack() {
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    public static final class Builder {
        private final Item item;
        private int weight = 1;

        private Builder(Item item) {
            this.item = item;
        }

        public Builder m_79707_(int weight) {
            this.weight = weight;
            return this;
        }

        public LootItem build() {
            return new LootItem(item, weight);
        }
    }
}
