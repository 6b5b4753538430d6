// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: the profile ids taken off a client's player list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<Object> {
    public ClientboundPlayerInfoRemovePacket {
        profileIds = List.copyOf(profileIds);
    }
}
