// Stand-in for Mine Mine no Mi's ValidationHandler: makes a player without faction or race pick one, and normalises the faction.
package xyz.pixelatedw.mineminenomi.handlers.ability;

import java.util.Locale;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SOpenCharacterCreatorScreenPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

public final class ValidationHandler {
    private ValidationHandler() {
    }

    public static void forceSelectionScreen(Player player) {
        IEntityStats stats = EntityStatsCapability.get(player).orElse(null);
        if (stats != null && player instanceof ServerPlayer serverPlayer && (stats.getFaction().isBlank() || stats.getRace().isBlank())) {
            ModNetwork.sendTo(new SOpenCharacterCreatorScreenPacket(player), serverPlayer);
        }
    }

    public static void validateFaction(Player player) {
        IEntityStats stats = EntityStatsCapability.get(player).orElse(null);
        if (stats == null) {
            return;
        }
        stats.setFaction(stats.getFaction().trim().toLowerCase(Locale.ROOT));
        if (player instanceof ServerPlayer serverPlayer) {
            ModNetwork.sendTo(new SSyncEntityStatsPacket(player, stats), serverPlayer);
        }
    }
}
