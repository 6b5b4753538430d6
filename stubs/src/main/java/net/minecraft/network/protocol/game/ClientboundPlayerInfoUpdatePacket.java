// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: the profiles added to a client's player list.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<Object> {
    public ClientboundPlayerInfoUpdatePacket {
        entries = List.copyOf(entries);
    }

    public static ClientboundPlayerInfoUpdatePacket m_247122_(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream()
                .map(player -> new Entry(player.m_20148_(), player.m_36316_()))
                .toList());
    }

    /**
     * Minecraft's entries also hold latency, game mode and display name.
     */
    public record Entry(UUID profileId, GameProfile profile) {
    }
}
