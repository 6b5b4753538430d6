/*
 * Hooks server events that keep the island dominion bonus in effect. At server start and at each
 * login, claims are reconciled and pending doriki is applied. Across a player death, the death
 * handler at highest priority records current doriki and bonus in an in-memory map. The clone
 * handler at lowest priority then uses that snapshot to top up the respawned player, so the bonus
 * part is spared the death penalty, and logout discards any unused snapshot.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.pixelatedw.mineminenomi.config.ServerConfig;

public final class IslandDominionBonusEvents {
    /**
     * Holds each player's snapshot from death until clone; it lives only in memory, so it is lost
     * if the server stops in between.
     */
    private final Map<UUID, DeathDorikiSnapshot> deathDorikiSnapshots = new HashMap<>();

    /**
     * The rate is synced before reconciling, so rate deltas apply to the beneficiaries stored
     * before any claim changes are processed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().m_129783_();
        if (!IslandAccess.isOnePieceWorld(level)) {
            return;
        }
        IslandDominionBonusData data = IslandDominionBonusData.get(level);
        data.syncBonusRate(level);
        if (IslandAccess.claimsEnabled(level)) {
            data.reconcileClaims(level, IslandClaimsData.get(level).allClaims());
        }
    }

    /**
     * Highest priority runs this ahead of lower-priority listeners of the same event, capturing
     * doriki before other death handling; a player with no bonus has any stale snapshot removed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !IslandAccess.claimsEnabled(player.m_284548_())) {
            return;
        }
        IslandDominionBonusData data = IslandDominionBonusData.get(player.f_8924_.m_129783_());
        int bonus = data.dorikiLimitBonus(player.m_20148_());
        if (bonus <= 0) {
            deathDorikiSnapshots.remove(player.m_20148_());
            return;
        }
        deathDorikiSnapshots.put(player.m_20148_(), new DeathDorikiSnapshot(
                MineMineNoMiBridge.currentDoriki(player),
                bonus
        ));
    }

    // After respawn, the dominion bonus is kept in full; only the base doriki is reduced by the keep percentage
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player) || !IslandAccess.claimsEnabled(player.m_284548_())) {
            return;
        }
        DeathDorikiSnapshot snapshot = deathDorikiSnapshots.remove(player.m_20148_());
        if (snapshot == null || snapshot.bonus() <= 0) {
            return;
        }
        IslandDominionBonusData data = IslandDominionBonusData.get(player.f_8924_.m_129783_());
        int currentBonus = data.dorikiLimitBonus(player.m_20148_());
        if (currentBonus <= 0) {
            return;
        }
        // Example: 20000 doriki with a 10000 bonus and a 50% keep setting gives a 10000 base, 5000
        // kept and a target of 15000, capped by the effective limit; the bonus counted is the
        // smaller of the death-time and current bonus.
        double protectedBonus = Math.min(snapshot.bonus(), currentBonus);
        double keptRatio = Math.max(0.0, Math.min(1.0, ServerConfig.getDorikiKeepPercentage() / 100.0));
        double baseBeforeDeath = Math.max(0.0, snapshot.doriki() - snapshot.bonus());
        double targetDoriki = baseBeforeDeath * keptRatio + protectedBonus;
        targetDoriki = Math.min(targetDoriki, MineMineNoMiBridge.effectiveDorikiLimit(player));

        double currentDoriki = MineMineNoMiBridge.currentDoriki(player);
        // Only raises doriki, never lowers it; the 0.001 margin skips top-ups caused by rounding
        // differences.
        if (currentDoriki + 0.001 < targetDoriki) {
            MineMineNoMiBridge.applyDorikiDelta(player, targetDoriki - currentDoriki);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return;
        }
        ServerLevel level = player.f_8924_.m_129783_();
        IslandDominionBonusData data = IslandDominionBonusData.get(level);
        // All claims are reconciled before applying, so deltas from membership changes made while
        // the player was offline are included.
        data.reconcileClaims(level, IslandClaimsData.get(level).allClaims());
        data.applyPending(player);
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        deathDorikiSnapshots.remove(event.getEntity().m_20148_());
    }

    private record DeathDorikiSnapshot(double doriki, int bonus) {
    }
}
