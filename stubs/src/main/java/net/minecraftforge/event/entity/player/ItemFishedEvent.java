// Stand-in for Forge's ItemFishedEvent: a player reels in a catch; cancel to catch nothing.
package net.minecraftforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemFishedEvent extends PlayerEvent {
    private final List<ItemStack> drops;

    public ItemFishedEvent(Player player, List<ItemStack> drops, int rodDamage) {
        super(player);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
