// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: the entity ids a client drops.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<Object> {
    public ClientboundRemoveEntitiesPacket {
        entityIds = entityIds.clone();
    }
}
