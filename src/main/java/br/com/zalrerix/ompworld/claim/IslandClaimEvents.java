/*
 * Turns player activity in one dimension into island-claim score and enforces the owning crew's
 * protections against other players, mobs, explosions, fluids and skill effects. Each Forge
 * handler first checks the server-competition gate, then resolves the island and its IslandClaim
 * through IslandAccess or OnePieceGeography and IslandClaimsData. Scoring goes through
 * IslandClaimsData.addScore, and all denial decisions funnel into the six-argument
 * shouldDenyProtectedFlag or shouldDenyBuild. Per-player activity and fake-player purge times live
 * in in-memory maps on this instance, which are cleared when the server stops. trackPlayerTick is
 * not an event handler, so presence scoring only happens when something else calls it each tick.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class IslandClaimEvents {
	/**
	 * 6000 server ticks, which is five minutes at 20 ticks per second; a player idle longer than
	 * this stops earning presence score.
	 */
	private static final int AFK_TICKS = 20 * 60 * 5;
	/**
	 * 1200 ticks, one minute: the minimum gap between two presence awards for the same player.
	 */
	private static final int SCORE_TICKS = 20 * 60;
	private static final int FAKE_SCORE_PURGE_TICKS = 20 * 60;
	/**
	 * 43,200,000 ms, twelve hours of wall-clock time, so the cooldown survives tick-rate changes
	 * but not the stored map being cleared.
	 */
	private static final long PLAYER_KILL_COOLDOWN_MS = 12L * 60L * 60L * 1000L;
	/**
	 * Keyed by player UUID; entries are created lazily by trackPlayerTick or markActive and
	 * removed for fake players.
	 */
	private final Map<UUID, PlayerActivity> activity = new HashMap<>();
	/**
	 * Last purge tick per fake-player UUID, used to throttle purgeFakePlayerScore and pruned
	 * there.
	 */
	private final Map<UUID, Integer> fakeScorePurges = new HashMap<>();
	private int maintenanceTicks;

	@SubscribeEvent
	public void onServerStopped(ServerStoppedEvent event) {
		// Resetting the maps keeps tick numbers from a previous server run from being compared
		// against a new run's counter.
		this.activity.clear();
		this.fakeScorePurges.clear();
		this.maintenanceTicks = 0;
	}

	public void trackPlayerTick(ServerPlayer player) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		if (FakePlayerGuard.isFakePlayer(player)) {
			this.purgeFakePlayerScore(player);
			this.activity.remove(player.m_20148_());
			return;
		}
		// A new entry starts with both activity and score ticks at the current tick, so the first
		// award comes a full SCORE_TICKS later.
		PlayerActivity state = this.activity.computeIfAbsent(player.m_20148_(), k -> new PlayerActivity(player.m_20183_(), player.f_8924_.m_129921_()));
		int tick = player.f_8924_.m_129921_();
		// Only movement beyond the 4.0 threshold from the last recorded position counts as
		// activity; small shuffles leave the AFK clock running.
		if (state.lastPos.m_123331_(player.m_20183_()) > 4.0D) {
			state.lastActivityTick = tick;
			state.lastPos = player.m_20183_();
		}
		// Example: entry created at tick 1000, so the first check that passes is at tick 2200. If
		// the player has not moved or acted since tick 1000, then from tick 7001 on the gap
		// exceeds 6000 and scoring stops.
		if (tick - state.lastScoreTick < SCORE_TICKS || tick - state.lastActivityTick > AFK_TICKS) {
			return;
		}
		var island = OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_());
		var crew = MineMineNoMiBridge.crewOf(player);
		var target = ScoreTarget.forPlayer(player, crew);
		// lastScoreTick only advances when score is awarded, so a player off any claimable island
		// is re-evaluated every tick until they qualify.
		if (island.isPresent() && island.get().claimable() && target.isPresent()) {
			double bonus = MineMineNoMiBridge.reputationBonus(player);
			// The reputation bonus scales presence points multiplicatively; for example, 2
			// presence points with a bonus of 0.5 award 3.0.
			IslandClaimsData.get(player.m_284548_()).addScore(player.m_284548_(), island.get(), target.get(), WorldGameplaySettings.forLevel(player.m_284548_()).presencePoints() * (1.0D + bonus));
			state.lastScoreTick = tick;
		}
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		// Counting only END phases makes each server tick count once; maintenance then runs every
		// 1200 ticks on the level returned by the server's m_129783_.
		if (event.phase != TickEvent.Phase.END) return;
		this.maintenanceTicks++;
		if (this.maintenanceTicks >= 20 * 60) {
			this.maintenanceTicks = 0;
			ServerLevel level = event.getServer().m_129783_();
			IslandClaimsData.get(level).runScheduledMaintenance(level);
		}
	}

	@SubscribeEvent
	public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		// Only ServerLevel instances whose dimension key equals Level.f_46428_ are handled; every
		// other level is left alone.
		if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
		if (event.getEntity() instanceof ServerPlayer player) {
			boolean fake = FakePlayerGuard.isFakePlayer(player);
			// Fake players still face the build check below but never earn placement score; their
			// existing score is purged instead.
			if (fake) {
				this.purgeFakePlayerScore(player);
			} else {
				this.markActive(player);
			}
			Optional<IslandDefinition> island = IslandAccess.islandAt(player.m_284548_(), event.getPos());
			// Placements outside any island are never restricted or scored.
			if (island.isEmpty()) return;
			if (this.shouldDenyBuild(player, island.get(), event.getPos())) {
				event.setCanceled(true);
				this.deny(player, "Esta area esta protegida pela tripulacao dominante.", "This area is protected by the dominant crew.");
				return;
			}
			var crew = MineMineNoMiBridge.crewOf(player);
			var target = ScoreTarget.forPlayer(player, crew);
			// The packed position is stored in the claim's set, so placing again at the same spot
			// scores once, even after breaking and re-placing.
			if (!fake && island.get().claimable() && target.isPresent()) {
				IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island.get());
				long packedPos = event.getPos().m_121878_();
				if (claim.scoredPlacedBlocks.add(packedPos)) {
					IslandClaimsData.get(player.m_284548_()).addScore(player.m_284548_(), island.get(), target.get(), WorldGameplaySettings.forLevel(level).blockPlacePoints());
					IslandClaimsData.get(player.m_284548_()).m_77762_();
				}
				// Blocks placed by the owning crew become protected anchors that define the
				// protected radius used by isProtectedNear.
				if (claim.hasOwner() && IslandAccess.isOwnerMember(player, island.get())) {
					claim.addProtectedAnchor(event.getPos());
					IslandClaimsData.get(player.m_284548_()).m_77762_();
				}
			}
		} else if (this.shouldDenySkillEffect(level, event.getPos()) || this.shouldBlockEntityGrief(level, event.getPos(), event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_9236_().m_46472_() == Level.f_46428_)) return;
		if (FakePlayerGuard.isFakePlayer(player)) {
			this.purgeFakePlayerScore(player);
		} else {
			this.markActive(player);
		}
		Optional<IslandDefinition> island = IslandAccess.islandAt(player.m_284548_(), event.getPos());
		// The denial is checked before anchor removal, so a denied break leaves the anchor in
		// place.
		if (island.isPresent() && this.shouldDenyBuild(player, island.get(), event.getPos())) {
			event.setCanceled(true);
			this.deny(player, "Esta area esta protegida pela tripulacao dominante.", "This area is protected by the dominant crew.");
			return;
		}
		// get rather than getOrCreate is used here, so breaking on an unclaimed island creates no
		// claim; the data is still marked changed whenever a claim exists, even if no anchor was
		// removed.
		IslandClaim claim = island.map(value -> IslandClaimsData.get(player.m_284548_()).get(value.id())).orElse(null);
		if (claim != null) {
			claim.removeProtectedAnchor(event.getPos());
			IslandClaimsData.get(player.m_284548_()).m_77762_();
		}
	}

	@SubscribeEvent
	public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_().m_46472_() == Level.f_46428_)) return;
		if (FakePlayerGuard.isFakePlayer(player)) {
			this.purgeFakePlayerScore(player);
		} else {
			this.markActive(player);
		}
		Optional<IslandDefinition> island = IslandAccess.islandAt(player.m_284548_(), event.getPos());
		if (island.isEmpty()) return;
		BlockEntity blockEntity = player.m_9236_().m_7702_(event.getPos());
		boolean container = blockEntity instanceof Container;
		// Container block entities are checked against CONTAINERS and every other block against
		// INTERACT, so the two can be opened to the public separately.
		IslandFlag flag = container ? IslandFlag.CONTAINERS : IslandFlag.INTERACT;
		if (this.shouldDenyProtectedFlag(player, island.get(), flag, event.getPos())) {
			event.setCanceled(true);
			// Setting FAIL as the cancellation result stops the client-side interaction from being
			// treated as a success.
			event.setCancellationResult(InteractionResult.FAIL);
			this.deny(player, "Esta area esta protegida pela tripulacao dominante.", "This area is protected by the dominant crew.");
		}
	}

	@SubscribeEvent
	public void onLivingDeath(LivingDeathEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		// Credit goes to the entity responsible for the damage, so kills by a player's projectile
		// still count for that player.
		Entity source = event.getSource().m_7639_();
		if (!(source instanceof ServerPlayer player) || !(player.m_9236_().m_46472_() == Level.f_46428_)) return;
		if (FakePlayerGuard.isFakePlayer(player)) {
			this.purgeFakePlayerScore(player);
			return;
		}
		// The island is taken from the killer's position, not the victim's.
		var island = OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_());
		var crew = MineMineNoMiBridge.crewOf(player);
		var target = ScoreTarget.forPlayer(player, crew);
		if (island.isEmpty() || !island.get().claimable() || target.isEmpty()) return;
		// getOrCreate runs before the victim type is checked, so a qualifying killer creates the
		// claim even when the kill itself awards nothing.
		IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island.get());
		if (event.getEntity() instanceof ServerPlayer victim) {
			if (FakePlayerGuard.isFakePlayer(victim)) {
				this.purgeFakePlayerScore(victim);
				return;
			}
			// The key is directional and stored per claim. A kill at time T and a repeat of the
			// same killer and victim on the same island eleven hours later scores nothing, while
			// the reverse pair has its own cooldown.
			String key = player.m_20148_() + ":" + victim.m_20148_();
			long now = System.currentTimeMillis();
			if (now - claim.playerKillCooldowns.getOrDefault(key, 0L) >= PLAYER_KILL_COOLDOWN_MS) {
				claim.playerKillCooldowns.put(key, now);
				IslandClaimsData.get(player.m_284548_()).addScore(player.m_284548_(), island.get(), target.get(), WorldGameplaySettings.forLevel(player.m_284548_()).playerKillPoints());
				IslandClaimsData.get(player.m_284548_()).m_77762_();
			}
		} else if (event.getEntity().m_6095_().m_20674_() == MobCategory.MONSTER) {
			IslandClaimsData.get(player.m_284548_()).addScore(player.m_284548_(), island.get(), target.get(), WorldGameplaySettings.forLevel(player.m_284548_()).monsterKillPoints());
			IslandClaimsData.get(player.m_284548_()).m_77762_();
		}
	}

	@SubscribeEvent
	public void onExplosion(ExplosionEvent.Detonate event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
		Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
		Entity source = event.getExplosion().getExploder();
		while (it.hasNext()) {
			BlockPos pos = it.next();
			var island = IslandAccess.islandAt(level, pos);
			IslandClaim claim = island.map(value -> IslandClaimsData.get(level).get(value.id())).orElse(null);
			// Removing a position from the affected list spares just that block; the rest of the
			// explosion still applies. The exploder may be null, which never qualifies for the
			// owner exemption.
			if (this.shouldDenySkillEffect(level, pos) || (claim != null && this.shouldDenyProtectedFlag(level, source, island.orElse(null), claim, IslandFlag.EXPLOSIONS, pos))) {
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
		// Only the two block states named here are filtered; every other fluid-driven placement
		// passes unchanged.
		if (!event.getNewState().m_60713_(Blocks.f_50083_) && !event.getNewState().m_60713_(Blocks.f_49991_)) return;
		var island = IslandAccess.islandAt(level, event.getPos());
		IslandClaim claim = island.map(value -> IslandClaimsData.get(level).get(value.id())).orElse(null);
		// The source is null, so the owner or trusted exemption never applies and a protected area
		// blocks this spread for everyone.
		if (this.shouldDenySkillEffect(level, event.getPos()) || claim != null && this.shouldDenyProtectedFlag(level, null, island.orElse(null), claim, IslandFlag.FIRE_SPREAD, event.getPos())) {
			// Restoring the original state is how this event is suppressed instead of canceling
			// it.
			event.setNewState(event.getOriginalState());
		}
	}

	/**
	 * HIGHEST priority lets the cancel happen before lower-priority listeners react to the attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onPvp(LivingAttackEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		try {
			this.handlePvp(event);
		} catch (RuntimeException | LinkageError ex) {
			OmpWorld.LOGGER.warn("Island attack protection skipped after {}", ex.toString());
		}
	}

	private void handlePvp(LivingAttackEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer victim) || !(victim.m_9236_().m_46472_() == Level.f_46428_)) return;
		Entity attacker = event.getSource().m_7639_();
		// Skill damage is checked before the attacker type, so skill effects from non-player
		// sources are also blocked inside a guarded area.
		if (this.isSkillDamage(event.getSource()) && this.shouldDenySkillEffect(victim.m_284548_(), victim.m_20183_())) {
			event.setCanceled(true);
			return;
		}
		if (!(attacker instanceof ServerPlayer)) return;
		// Protection is decided by where the victim stands, using the victim's position both for
		// the island and for the anchor radius.
		var island = OnePieceGeography.claimIslandAt(victim.m_284548_().m_7328_(), victim.m_146903_(), victim.m_146907_());
		IslandClaim claim = island.map(value -> IslandClaimsData.get(victim.m_284548_()).get(value.id())).orElse(null);
		if (claim != null && this.shouldDenyProtectedFlag(victim.m_284548_(), attacker, island.orElse(null), claim, IslandFlag.PVP, victim.m_20183_())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onMobGrief(EntityMobGriefingEvent event) {
		if (!OmpFeatureGates.serverCompetition()) {
			return;
		}
		Entity entity = event.getEntity();
		if (!(entity.m_9236_() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
		var island = IslandAccess.islandAt(level, entity.m_20183_());
		IslandClaim claim = island.map(value -> IslandClaimsData.get(level).get(value.id())).orElse(null);
		if (claim != null && this.shouldDenyProtectedFlag(level, entity, island.orElse(null), claim, IslandFlag.MOB_GRIEFING, entity.m_20183_())) {
			event.setResult(Event.Result.DENY);
		}
	}

	/**
	 * Uses the same order as the explosion and fluid checks: a skill guard at the position wins,
	 * then the claim's MOB_GRIEFING rule.
	 */
	private boolean shouldBlockEntityGrief(ServerLevel level, BlockPos pos, Entity entity) {
		if (this.shouldDenySkillEffect(level, pos)) {
			return true;
		}
		var island = IslandAccess.islandAt(level, pos);
		IslandClaim claim = island.map(value -> IslandClaimsData.get(level).get(value.id())).orElse(null);
		return claim != null && this.shouldDenyProtectedFlag(level, entity, island.orElse(null), claim, IslandFlag.MOB_GRIEFING, pos);
	}

	/**
	 * A non-owner is denied only if the island is claimable and owned, BUILD is not public,
	 * protection is enabled, and the position lies within the protected radius of an anchor.
	 * Members and trusted players always pass.
	 */
	private boolean shouldDenyBuild(ServerPlayer player, IslandDefinition island, BlockPos pos) {
		if (!island.claimable()) return false;
		IslandClaim claim = IslandClaimsData.get(player.m_284548_()).get(island.id());
		if (claim == null || !claim.hasOwner() || claim.publicAllowed(IslandFlag.BUILD) || IslandAccess.isOwnerOrTrusted(player, island)) return false;
		return GriefProtectionConfig.enabled() && claim.isProtectedNear(pos, GriefProtectionConfig.protectedBuildRadius());
	}

	/**
	 * Player-only convenience that looks up the claim itself; it can be null, which the
	 * six-argument overload treats as not protected.
	 */
	private boolean shouldDenyProtectedFlag(ServerPlayer player, IslandDefinition island, IslandFlag flag, BlockPos pos) {
		IslandClaim claim = IslandClaimsData.get(player.m_284548_()).get(island.id());
		return this.shouldDenyProtectedFlag(player.m_284548_(), player, island, claim, flag, pos);
	}

	/**
	 * Returns true only when every restriction applies: claimable and owned island, flag not
	 * public, protection enabled, position near an anchor, and a source that is not an owner or
	 * trusted player. Mobs and null sources are never exempt.
	 */
	private boolean shouldDenyProtectedFlag(ServerLevel level, Entity source, IslandDefinition island, IslandClaim claim, IslandFlag flag, BlockPos pos) {
		if (island == null || !island.claimable() || claim == null || !claim.hasOwner() || claim.publicAllowed(flag)) return false;
		if (!GriefProtectionConfig.enabled() || !claim.isProtectedNear(pos, GriefProtectionConfig.protectedBuildRadius())) return false;
		if (source instanceof ServerPlayer player && IslandAccess.isOwnerOrTrusted(player, island)) return false;
		return true;
	}

	private boolean shouldDenySkillEffect(ServerLevel level, BlockPos pos) {
		return ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, pos);
	}

	private boolean isSkillDamage(DamageSource source) {
		// The damage source's m_19385_ id is matched by lower-cased substring, so any id
		// containing one of these fragments counts as skill damage.
		String id = source.m_19385_().toLowerCase(Locale.ROOT);
		if (id.contains("ability") || id.contains("mineminenomi") || id.contains("haki") || id.contains("devil") || id.contains("gura") || id.contains("mera") || id.contains("gomu") || id.contains("nika") || id.contains("dial") || id.contains("shipwright") || id.contains("octo") || id.contains("fightingstyles")) return true;
		// Both the responsible entity and the direct entity are tested, which catches projectiles
		// fired by ability users.
		return isAbilityEntity(source.m_7639_()) || isAbilityEntity(source.m_7640_());
	}

	private boolean isAbilityEntity(Entity entity) {
		if (entity == null) return false;
		// The registry namespace is tried first; the class-name prefixes cover entities whose
		// registry key is missing or outside the listed namespaces.
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (key != null && isAbilityNamespace(key.m_135827_())) return true;
		String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
		return className.startsWith("xyz.pixelatedw.mineminenomi.")
				|| className.startsWith("com.solmochi.mmnmaddon.")
				|| className.startsWith("com.inovactio.awakenawakennomi.")
				|| className.startsWith("com.inovactio.awakenpath.")
				|| className.startsWith("com.yumixlove.blackblades.")
				|| className.startsWith("me.drqonic.hakibar.")
				|| className.startsWith("coms.fightingstyles.")
				|| className.startsWith("net.warcar.hito_hito_nika.");
	}

	private boolean isAbilityNamespace(String namespace) {
		return "mineminenomi".equals(namespace)
				|| "solsmmnmaddon".equals(namespace)
				|| "awakenawakennomi".equals(namespace)
				|| "awakenpath".equals(namespace)
				|| "blackblades".equals(namespace)
				|| "hakibar".equals(namespace)
				|| "fightingstyles".equals(namespace)
				|| "hito_hito_no_mi_nika".equals(namespace);
	}

	/**
	 * Any block action counts as activity and also resets the reference position, so a stationary
	 * but busy player is not treated as AFK.
	 */
	private void markActive(ServerPlayer player) {
		PlayerActivity state = this.activity.computeIfAbsent(player.m_20148_(), k -> new PlayerActivity(player.m_20183_(), player.f_8924_.m_129921_()));
		state.lastActivityTick = player.f_8924_.m_129921_();
		state.lastPos = player.m_20183_();
	}

	private void purgeFakePlayerScore(ServerPlayer player) {
		int tick = player.f_8924_.m_129921_();
		Integer lastPurge = this.fakeScorePurges.get(player.m_20148_());
		// Throttled to once per 1200 ticks per fake-player UUID, because the handlers call this on
		// every action.
		if (lastPurge != null && tick - lastPurge < FAKE_SCORE_PURGE_TICKS) return;
		this.fakeScorePurges.put(player.m_20148_(), tick);
		// Entries older than 12000 ticks are pruned on each real purge so the map does not grow
		// without bound.
		this.fakeScorePurges.entrySet().removeIf(entry -> tick - entry.getValue() > FAKE_SCORE_PURGE_TICKS * 10);
		// The score target is built from the profile's UUID and name, so it removes that player's
		// own scoring entry.
		IslandClaimsData.get(player.m_284548_()).removeScoreTarget(player.m_284548_(), ScoreTarget.player(player.m_20148_(), player.m_36316_().getName()));
	}

	private void deny(ServerPlayer player, String pt, String en) {
		// The message text is picked between the Portuguese and English strings by OmpMessages for
		// this player.
		player.m_5661_(OmpMessages.component(player, pt, en), true);
	}

	/**
	 * Mutable per-player record read and written only from this class's handlers.
	 */
	private static final class PlayerActivity {
		private BlockPos lastPos;
		private int lastActivityTick;
		private int lastScoreTick;

		private PlayerActivity(BlockPos lastPos, int tick) {
			this.lastPos = lastPos;
			this.lastActivityTick = tick;
			this.lastScoreTick = tick;
		}
	}
}
