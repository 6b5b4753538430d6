// Stand-in for Mine Mine no Mi's HakiExpEvent: posted before a player's Haki experience changes (may change or cancel it).
package xyz.pixelatedw.mineminenomi.api.events.stats;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;

public abstract class HakiExpEvent extends Event {
    private final Player entity;

    protected HakiExpEvent(Player entity, HakiType type) {
        this.entity = entity;
    }

    public Player getEntity() {
        return this.entity;
    }

    @Cancelable
    public static class Pre extends HakiExpEvent {
        private float hakiExp;
        private final StatChangeSource source;

        public Pre(Player entity, HakiType type, float hakiExp, StatChangeSource source) {
            super(entity, type);
            this.hakiExp = hakiExp;
            this.source = source;
        }

        public float getHakiExp() {
            return this.hakiExp;
        }

        public void setHakiExp(float hakiExp) {
            this.hakiExp = hakiExp;
        }

        public StatChangeSource getSource() {
            return this.source;
        }
    }
}
