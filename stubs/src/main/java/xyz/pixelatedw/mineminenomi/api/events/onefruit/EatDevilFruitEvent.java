// Stand-in for Mine Mine no Mi's EatDevilFruitEvent: posted before (cancelable) and after a player eats a Devil Fruit.
package xyz.pixelatedw.mineminenomi.api.events.onefruit;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class EatDevilFruitEvent extends Event {
    private final Player entity;
    private final ItemStack item;

    protected EatDevilFruitEvent(Player entity, ItemStack item) {
        this.entity = entity;
        this.item = item;
    }

    public Player getEntity() {
        return this.entity;
    }

    public ItemStack getItem() {
        return this.item;
    }

    @Cancelable
    public static class Pre extends EatDevilFruitEvent {
        public Pre(Player entity, ItemStack item) {
            super(entity, item);
        }
    }

    public static class Post extends EatDevilFruitEvent {
        public Post(Player entity, ItemStack item) {
            super(entity, item);
        }
    }
}
