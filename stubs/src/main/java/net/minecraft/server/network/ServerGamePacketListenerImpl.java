// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets sent to it are dropped.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    public void m_9829_(Packet<?> packet) {
    }
}
