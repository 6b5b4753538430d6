// Stand-in for Minecraft's ItemFrame: a wall entity that shows one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack m_31822_() {
        return item;
    }

    public void m_31805_(ItemStack stack) {
        this.item = stack.m_41777_();
        if (!this.item.m_41619_()) this.item.m_41764_(1);
    }
}
