// Stand-in for Minecraft's ClientboundSetEntityDataPacket: synced entity values sent to a client.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<Object> {
    public ClientboundSetEntityDataPacket {
        packedItems = List.copyOf(packedItems);
    }
}
