// Stand-in for Mine Mine no Mi's SSyncEntityStatsPacket: an entity's stats, as sent to a client.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public class SSyncEntityStatsPacket {
    private final UUID entity;
    private final CompoundTag stats;

    public SSyncEntityStatsPacket(Player player, IEntityStats data) {
        this.entity = player.m_20148_();
        this.stats = data.serializeNBT();
    }

    public UUID getEntity() {
        return this.entity;
    }
}
