// Stand-in for Minecraft's EnchantmentHelper: reads enchantments stored in an item stack's tag.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static boolean m_44924_(ItemStack stack) {
        return level("minecraft:vanishing_curse", stack) > 0;
    }

    private static int level(String enchantmentId, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null) return 0;
        ListTag enchantments = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < enchantments.size(); i++) {
            CompoundTag entry = enchantments.m_128728_(i);
            // Ids must match this exact string; Minecraft also accepts an id written without its
            // namespace.
            if (enchantmentId.equals(entry.m_128461_("id"))) return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
        }
        return 0;
    }
}
