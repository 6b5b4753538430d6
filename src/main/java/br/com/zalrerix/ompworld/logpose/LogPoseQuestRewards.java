package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.mixin.LogPosePlayerSaveInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Pays a quest's Doriki and belly through Mine Mine no Mi's stats. The paid quest ids are kept in
 * the part of the player's data that survives respawn and saved with the paid stats, so a retried
 * claim never pays twice.
 */
final class LogPoseQuestRewards {
    private static final String PAID_TAG = "ompworld_log_pose_paid";
    /**
     * Only the latest ids are kept; a quest is retried while it is still on the player's board.
     */
    private static final int PAID_KEPT = 64;

    private LogPoseQuestRewards() {
    }

    /**
     * The intent is written to the journal first. False, with nothing paid, when the journal cannot
     * be written or the player has no stats.
     */
    static boolean pay(ServerPlayer player, LogPoseQuest quest, BooleanSupplier persistJournal) {
        boolean intent = quest.rewardIntent;
        quest.rewardIntent = true;
        if (!persistJournal.getAsBoolean()) {
            quest.rewardIntent = intent;
            return false;
        }
        CompoundTag data = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        List<String> paid = new ArrayList<>(List.of(data.m_128461_(PAID_TAG).split(",")));
        paid.removeIf(String::isBlank);
        if (paid.contains(quest.id)) return true;
        IEntityStats stats = EntityStatsCapability.get(player).orElse(null);
        if (stats == null) return false;
        stats.alterDoriki(quest.doriki, StatChangeSource.COMMAND);
        stats.alterBelly(quest.belly, StatChangeSource.COMMAND);
        ModNetwork.sendTo(new SSyncEntityStatsPacket(player, stats), player);
        paid.add(quest.id);
        data.m_128359_(PAID_TAG, String.join(",", paid.subList(Math.max(0, paid.size() - PAID_KEPT), paid.size())));
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, data);
        // The mixin makes the player list an invoker; the stand-in game applies no mixins.
        if (player.f_8924_.m_6846_() instanceof LogPosePlayerSaveInvoker playerList) {
            playerList.ompworld$saveQuestPlayer(player);
        }
        return true;
    }
}
