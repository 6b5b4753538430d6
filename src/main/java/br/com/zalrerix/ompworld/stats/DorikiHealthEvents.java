/*
 * Sets a player's maximum health from their doriki in the One Piece world. It recomputes on login,
 * respawn, clone, each doriki gain and every sync interval, and each trigger is skipped unless the
 * server-rules gate is on. Native mode hands the work to the library's own health update. Custom
 * mode removes the library's passive health modifier and adds its own, scaled linearly between the
 * configured minimum and maximum. The handlers are instance methods, so an instance must be
 * registered on the event bus for them to run.
 */
package br.com.zalrerix.ompworld.stats;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.claim.IslandAccess;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.pixelatedw.mineminenomi.api.events.stats.DorikiEvent;
import xyz.pixelatedw.mineminenomi.api.helpers.AttributeHelper;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public final class DorikiHealthEvents {
    private static final UUID OMP_DORIKI_HEALTH_UUID = UUID.fromString("8d2cccf4-01bb-4e79-b6e8-4df9cc6c1b77");
    private static final UUID MMNM_PASSIVE_HEALTH_UUID = UUID.fromString("89dda1d0-be5b-4d7b-8375-bec92df55f78");
    private static final double VANILLA_PLAYER_HEALTH = 20.0D;

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDorikiGain(DorikiEvent.Post event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            // Uses each player's own tick counter, so with the default 40 ticks each player
            // resyncs every 40 ticks, staggered by when they joined.
            if (player.f_19797_ % DorikiHealthConfig.syncIntervalTicks() == 0) {
                apply(player);
            }
        }
    }

    private static void apply(ServerPlayer player) {
        if (!IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return;
        }

        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }

        // Removing this class's modifier by its fixed UUID first lets apply run repeatedly without
        // stacking. It also clears the bonus when the mode or the enabled flag changes.
        maxHealth.m_22120_(OMP_DORIKI_HEALTH_UUID);
        if (!DorikiHealthConfig.enabled()) {
            clampCurrentHealth(player);
            return;
        }

        if (DorikiHealthConfig.mode() == DorikiHealthConfig.HealthMode.NATIVE) {
            AttributeHelper.updateHPAttribute(player);
            clampCurrentHealth(player);
            return;
        }

        // Custom mode drops the library's passive bonus so only this class's modifier adds health.
        maxHealth.m_22120_(MMNM_PASSIVE_HEALTH_UUID);
        double doriki = currentDoriki(player);
        // Flooring the limit at 1 keeps the division defined. Clamping progress to 0..1 makes any
        // doriki beyond the limit give the maximum.
        double limit = Math.max(1.0D, ServerConfig.getDorikiLimit());
        double progress = Math.max(0.0D, Math.min(1.0D, doriki / limit));
        // Example with the defaults (20 to 1000 HP) and a limit of 10000: 2500 doriki gives
        // progress 0.25 and a target of 20 + 980 × 0.25 = 265, so 245 is added over the vanilla
        // 20.
        double targetBaseHealth = DorikiHealthConfig.minHealth()
                + ((DorikiHealthConfig.maxHealthAtDorikiLimit() - DorikiHealthConfig.minHealth()) * progress);
        double amount = Math.max(0.0D, targetBaseHealth - VANILLA_PLAYER_HEALTH);

        // When the target is at or below vanilla health, the amount floors at zero and no modifier
        // is added.
        if (amount > 0.001D) {
            maxHealth.m_22125_(new AttributeModifier(
                    OMP_DORIKI_HEALTH_UUID,
                    "One Mine Piece Doriki Health",
                    amount,
                    AttributeModifier.Operation.ADDITION
            ));
        }

        clampCurrentHealth(player);
    }

    private static double currentDoriki(ServerPlayer player) {
        Optional<IEntityStats> stats = EntityStatsCapability.get(player);
        // A player without the stats capability counts as having zero doriki.
        return stats.map(IEntityStats::getDoriki).orElse(0.0D);
    }

    private static void clampCurrentHealth(ServerPlayer player) {
        // Lowers current health only when the new maximum falls below it and never raises it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }
}
