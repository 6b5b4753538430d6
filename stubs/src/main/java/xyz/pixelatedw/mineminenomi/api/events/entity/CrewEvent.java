// Stand-in for Mine Mine no Mi's CrewEvent: posted (cancelable) before a crew is created, joined, left or a member kicked.
package xyz.pixelatedw.mineminenomi.api.events.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import xyz.pixelatedw.mineminenomi.api.crew.Crew;

@Cancelable
public abstract class CrewEvent extends Event {
    private final Player entity;

    protected CrewEvent(Player entity, Crew crew) {
        this.entity = entity;
    }

    public Player getEntity() {
        return this.entity;
    }

    public static class Create extends CrewEvent {
        public Create(Player entity, Crew crew) {
            super(entity, crew);
        }
    }

    public static class Join extends CrewEvent {
        public Join(Player entity, Crew crew) {
            super(entity, crew);
        }
    }

    public static class Kick extends CrewEvent {
        public Kick(Player entity, Crew crew) {
            super(entity, crew);
        }
    }

    public static class Leave extends CrewEvent {
        public Leave(Player entity, Crew crew) {
            super(entity, crew);
        }
    }
}
