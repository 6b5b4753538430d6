// Stand-in for Mine Mine no Mi's AkumaNoMiBoxItem: a fruit box of a tier that a key opens to give a free fruit of that tier.
package xyz.pixelatedw.mineminenomi.items;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModItems;

/**
 * On server-side use with a key anywhere in the inventory, picks a random fruit of the box's tier
 * that OneFruitWorldData does not mark in use. It takes one key and one box and gives the fruit,
 * dropping it if the inventory is full, then records it as INVENTORY. The client side returns
 * success unchanged.
 */
public class AkumaNoMiBoxItem extends Item {
    private final int tierLevel;

    public AkumaNoMiBoxItem(int tierLevel) {
        super(new Item.Properties());
        this.tierLevel = tierLevel;
    }

    public int getTierLevel() {
        return this.tierLevel;
    }

    public int getKeySlot(Player player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_41720_() == ModItems.FRUIT_BOX_KEY.get()) {
                return slot;
            }
        }
        return -1;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack box = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(box);
        }
        int keySlot = this.getKeySlot(player);
        if (keySlot < 0) {
            return InteractionResultHolder.m_19100_(box);
        }
        OneFruitWorldData oneFruit = OneFruitWorldData.get();
        List<AkumaNoMiItem> candidates = new ArrayList<>();
        for (RegistryObject<AkumaNoMiItem> fruit : ModFruits.ALL_FRUITS) {
            if (fruit.get().getTier() == this.tierLevel && !oneFruit.isFruitInUse(fruit.get().getRegistryKey())) {
                candidates.add(fruit.get());
            }
        }
        if (candidates.isEmpty()) {
            return InteractionResultHolder.m_19100_(box);
        }
        AkumaNoMiItem fruit = candidates.get(level.f_46441_.m_188503_(candidates.size()));
        player.m_150109_().m_7407_(keySlot, 1);
        box.m_41774_(1);
        ItemStack reward = new ItemStack(fruit);
        if (!player.m_150109_().m_36054_(reward)) {
            player.m_36176_(reward, false);
        }
        oneFruit.updateOneFruit(fruit.getRegistryKey(), player.m_20148_(), OneFruitEntry.Status.INVENTORY, "box opened");
        return InteractionResultHolder.m_19090_(box);
    }
}
