// Stand-in for Mine Mine no Mi's SyncHandler: sends a joining player their Devil Fruit, abilities and stats.
package xyz.pixelatedw.mineminenomi.handlers.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

public final class SyncHandler {
    private SyncHandler() {
    }

    public static void joinWorldSync(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DevilFruitCapability.get(player).ifPresent(data -> ModNetwork.sendTo(new SSyncDevilFruitPacket(player, data), serverPlayer));
        AbilityCapability.get(player).ifPresent(data -> ModNetwork.sendTo(new SSyncAbilityDataPacket(player, data), serverPlayer));
        EntityStatsCapability.get(player).ifPresent(data -> ModNetwork.sendTo(new SSyncEntityStatsPacket(player, data), serverPlayer));
    }
}
