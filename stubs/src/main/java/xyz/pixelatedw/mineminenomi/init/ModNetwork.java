// Stand-in for Mine Mine no Mi's ModNetwork: sends server-to-client packets (the stand-in drops them).
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.server.level.ServerPlayer;

public final class ModNetwork {
    private ModNetwork() {
    }

    public static synchronized void sendTo(Object packet, ServerPlayer player) {
    }
}
