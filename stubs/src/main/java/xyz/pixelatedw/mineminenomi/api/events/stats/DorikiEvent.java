// Stand-in for Mine Mine no Mi's DorikiEvent: posted around a player's Doriki change (Pre may change or cancel it).
package xyz.pixelatedw.mineminenomi.api.events.stats;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;

public abstract class DorikiEvent extends Event {
    private final Player entity;

    protected DorikiEvent(Player entity) {
        this.entity = entity;
    }

    public Player getEntity() {
        return this.entity;
    }

    @Cancelable
    public static class Pre extends DorikiEvent {
        private double doriki;
        private final StatChangeSource source;

        public Pre(Player entity, double doriki, StatChangeSource source) {
            super(entity);
            this.doriki = doriki;
            this.source = source;
        }

        public double getDoriki() {
            return this.doriki;
        }

        public void setDoriki(double doriki) {
            this.doriki = doriki;
        }

        public StatChangeSource getSource() {
            return this.source;
        }
    }

    public static class Post extends DorikiEvent {
        public Post(Player entity) {
            super(entity);
        }
    }
}
