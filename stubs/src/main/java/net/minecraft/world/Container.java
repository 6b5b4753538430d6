// Stand-in for Minecraft's Container: a fixed number of item stack slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int amount);

    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    void m_6596_();

    default int m_6893_() {
        return 64;
    }
}
