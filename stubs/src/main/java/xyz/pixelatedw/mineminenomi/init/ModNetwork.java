// Stand-in for Mine Mine no Mi's ModNetwork: server-to-client packets, kept per player as the last ones delivered.
package xyz.pixelatedw.mineminenomi.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class ModNetwork {
    private static final int KEPT_PER_PLAYER = 64;
    private static final Map<ServerPlayer, List<Object>> DELIVERED = new WeakHashMap<>();

    private ModNetwork() {
    }

    public static synchronized void sendTo(Object packet, ServerPlayer player) {
        List<Object> packets = DELIVERED.computeIfAbsent(player, key -> new ArrayList<>());
        packets.add(packet);
        if (packets.size() > KEPT_PER_PLAYER) {
            packets.remove(0);
        }
    }

    public static synchronized List<Object> delivered(ServerPlayer player) {
        return List.copyOf(DELIVERED.getOrDefault(player, List.of()));
    }
}
