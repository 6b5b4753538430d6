// Stand-in for Mine Mine no Mi's SOpenCharacterCreatorScreenPacket: tells a client to open the character creator.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class SOpenCharacterCreatorScreenPacket {
    private final UUID entity;

    public SOpenCharacterCreatorScreenPacket(Player player) {
        this.entity = player.m_20148_();
    }

    public UUID getEntity() {
        return this.entity;
    }
}
