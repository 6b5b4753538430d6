// Stand-in for Mine Mine no Mi's DevilFruitHelper: the per-player limit of Devil Fruits carried in the inventory.
package xyz.pixelatedw.mineminenomi.api.helpers;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public final class DevilFruitHelper {
    private DevilFruitHelper() {
    }

    public static int countFruitsInInventory(Player player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof AkumaNoMiItem) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public static boolean hasDFLimitInInventory(Player player) {
        return countFruitsInInventory(player) >= ServerConfig.getFruitsLimitInInventory();
    }
}
