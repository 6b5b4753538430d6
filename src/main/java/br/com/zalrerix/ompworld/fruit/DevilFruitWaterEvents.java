/*
 * Applies a water weakness to devil fruit users on the server, once per end-phase player tick for
 * players who pass every gate. Each qualifying player gets refreshed slowness, a floor on vertical
 * speed, and periodic damage. A WaterSession per player UUID fixes the damage per hit when the
 * session starts. The session is dropped when the player stops qualifying, logs out, or the server
 * stops.
 */
package br.com.zalrerix.ompworld.fruit;

import br.com.zalrerix.ompworld.OmpFeatureGates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.init.ModEffects;

public final class DevilFruitWaterEvents {
	private final Map<UUID, WaterSession> waterSessions = new HashMap<>();

	@SubscribeEvent
	public void onServerStopped(ServerStoppedEvent event) {
		this.waterSessions.clear();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (!OmpFeatureGates.mmnmServerRules() || event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !(event.player instanceof ServerPlayer player)
				|| player.m_9236_().m_46472_() != Level.f_46428_ || player.m_7500_() || player.m_5833_()) {
			return;
		}

		// If any of these checks fails, the session ends, so leaving the water and coming back
		// recomputes the damage from a new entry value.
		if (!DevilFruitWaterConfig.enabled() || !hasDevilFruit(player)
				|| player.m_21023_(ModEffects.BUBBLY_CORAL.get()) || !AbilityHelper.isAffectedByWater(player, 0.25F)) {
			this.waterSessions.remove(player.m_20148_());
			return;
		}

		// Air is kept full; the drowning is replaced by timed damage below.
		player.m_20301_(player.m_6062_());
		// The 40-tick effect is reapplied on every qualifying tick, so it runs out soon after the
		// player stops qualifying.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, DevilFruitWaterConfig.movementSlowdownAmplifier(), true, false, true));
		allowMinimalSwimming(player);

		// entryHealth is fixed when the session is created and is at least 1.0, so later hits do
		// not shrink as the value read here drops.
		WaterSession session = this.waterSessions.computeIfAbsent(player.m_20148_(), ignored -> new WaterSession(Math.max(1.0F, player.m_21223_())));
		if (player.f_19797_ % DevilFruitWaterConfig.damageIntervalTicks() == 0) {
			player.m_6469_(player.m_269291_().m_269063_(), session.damagePerHit());
		}
	}

	@SubscribeEvent
	public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!OmpFeatureGates.mmnmServerRules()) {
			return;
		}
		this.waterSessions.remove(event.getEntity().m_20148_());
	}

	private static boolean hasDevilFruit(ServerPlayer player) {
		return DevilFruitCapability.get(player).map(IDevilFruit::hasAnyDevilFruit).orElse(false);
	}

	private static void allowMinimalSwimming(ServerPlayer player) {
		Vec3 movement = player.m_20184_();
		// The rise speed applies with eyes in water, otherwise the surface value, and the
		// crouch-dive speed replaces either when player.m_6144_() is true. Velocity is only
		// raised, never lowered: with defaults, -0.3 underwater becomes 0.04.
		double minimumY = player.isEyeInFluidType(ForgeMod.WATER_TYPE.get()) ? DevilFruitWaterConfig.underwaterRiseSpeed() : DevilFruitWaterConfig.surfaceMaxSinkSpeed();

		if (player.m_6144_()) {
			minimumY = DevilFruitWaterConfig.crouchDiveSpeed();
		}

		if (movement.f_82480_ < minimumY) {
			player.m_20334_(movement.f_82479_, minimumY, movement.f_82481_);
			player.f_19864_ = true;
		}
	}

	private record WaterSession(float entryHealth) {
		// Spreads the health at water entry over the configured kill time.
		float damagePerHit() {
			// With defaults, 25 s * 20 / a 20-tick interval gives 25 hits, so an entry value of 20
			// deals 0.8 per hit. Config is read on every call, so reloaded values apply
			// mid-session.
			int interval = DevilFruitWaterConfig.damageIntervalTicks();
			float hitsToKill = Math.max(1.0F, DevilFruitWaterConfig.killTimeSeconds() * 20.0F / interval);
			return Math.max(0.05F, this.entryHealth / hitsToKill);
		}
	}
}
