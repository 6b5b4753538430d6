// Stand-in for Mine Mine no Mi's WorldEventHandler: its per-level tick handler (the stand-in keeps no per-tick world state).
package xyz.pixelatedw.mineminenomi.handlers;

import net.minecraftforge.event.TickEvent;

public final class WorldEventHandler {
    private WorldEventHandler() {
    }

    public static void onLevelTick(TickEvent.LevelTickEvent event) {
    }
}
