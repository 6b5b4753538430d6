/*
 * Runs the One Piece world's server-side rules from Forge events. On server start it checks the
 * island catalog, sets the world border and spawn, and restores crews. On each server tick it runs
 * three jobs once a minute: the inventory game-rule policy, crew checks and claim export. On each
 * player tick it places new players on their starter island, wraps or clamps them at the world's
 * edge, and applies travel currents, Red Line and Calm Belt hazards and island announcements.
 * Per-player and per-entity state lives in UUID-keyed maps on this one instance; logout removes a
 * player's own entries and server stop clears all of them. Competition features run only when a
 * claim-events object was supplied and the feature gate is on.
 */
package br.com.zalrerix.ompworld;

import br.com.zalrerix.ompworld.claim.ClaimTitleExporter;
import br.com.zalrerix.ompworld.claim.GriefProtectionConfig;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandActivityData;
import br.com.zalrerix.ompworld.claim.IslandClaim;
import br.com.zalrerix.ompworld.claim.IslandClaimEvents;
import br.com.zalrerix.ompworld.claim.IslandClaimsData;
import br.com.zalrerix.ompworld.crew.CrewPersistenceStore;
import br.com.zalrerix.ompworld.entity.CalmBeltMobSpawner;
import br.com.zalrerix.ompworld.entity.MariejoisMobSpawner;
import br.com.zalrerix.ompworld.entity.ReverseMountainMobSpawner;
import br.com.zalrerix.ompworld.entity.WeakFactionMobSpawner;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.logpose.LogPoseInventory;
import br.com.zalrerix.ompworld.spawn.IslandTeleportService;
import br.com.zalrerix.ompworld.spawn.PlayerSpawnData;
import br.com.zalrerix.ompworld.spawn.SpawnFallProtection;
import br.com.zalrerix.ompworld.worldgen.FishmanIslandLayout;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandKind;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;
import br.com.zalrerix.ompworld.worldgen.RoundedWorldBoundary;
import br.com.zalrerix.ompworld.worldgen.SkypieaLayout;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;
import br.com.zalrerix.ompworld.worldgen.WorldSeamLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class OmpWorldEvents {
   /**
    * May be null; serverCompetition() treats a null value as competition mode being off, so claim
    * tracking, exports and owner labels are skipped.
    */
   private final IslandClaimEvents claimEvents;
   private final CalmBeltMobSpawner calmBeltMobSpawner = new CalmBeltMobSpawner();
   private final MariejoisMobSpawner mariejoisMobSpawner = new MariejoisMobSpawner();
   private final ReverseMountainMobSpawner reverseMountainMobSpawner = new ReverseMountainMobSpawner();
   private final WeakFactionMobSpawner weakFactionMobSpawner = new WeakFactionMobSpawner();
   /**
    * Last claim-island id seen for each player, with "" for no island; announceIslandIfChanged
    * compares against it so the island banner shows only on a change.
    */
   private final Map<UUID, String> lastIslandByPlayer = new HashMap<>();
   /**
    * Last protected-territory id for each player ("" when outside one); it drives the enter and
    * leave messages in announceProtectedTerritoryIfChanged.
    */
   private final Map<UUID, String> lastProtectedTerritoryByPlayer = new HashMap<>();
   /**
    * Game time of each player's last Red Line warning, which limits the warning to one per 80
    * ticks.
    */
   private final Map<UUID, Long> lastRedLineWarningByPlayer = new HashMap<>();
   /**
    * Keyed by the boat's UUID, not the rider's. It counts ticks an uncoated boat has spent in the
    * Calm Belt, and the boat is destroyed at 60.
    */
   private final Map<UUID, Integer> calmBeltBoatExposureTicks = new HashMap<>();
   private final Map<UUID, Long> lastCalmBeltWarningByPlayer = new HashMap<>();
   /**
    * Risk-area state from each player's previous tick. A missing entry means the player has not
    * been checked yet, so the first check warns on entry but stays silent when outside.
    */
   private final Map<UUID, Boolean> keepInventoryRiskByPlayer = new HashMap<>();
   /**
    * Players whose current risk-area death has already been handled, so the drop logic runs once
    * per death. onPlayerClone removes the entry after the death is complete.
    */
   private final Set<UUID> processedRiskDeaths = new HashSet<>();
   /**
    * Game time until which route teleports and assists are skipped, keyed by the player's UUID or
    * the UUID of the vehicle the player is riding.
    */
   private final Map<UUID, Long> fishmanRouteCooldownByEntity = new HashMap<>();
   private final Map<UUID, Long> skypieaStreamCooldownByEntity = new HashMap<>();
   /**
    * Players already told they entered the Calm Belt; leaveCalmBelt removes them so the message
    * can show again on the next entry.
    */
   private final Set<UUID> playersInsideCalmBelt = new HashSet<>();
   private final Map<UUID, CharacterResync> pendingCharacterResyncs = new HashMap<>();
   /**
    * Each of these three counters counts server ticks and triggers its job when it reaches 1200,
    * then resets to zero.
    */
   private int claimExportTicks;
   private int crewReconcileTicks;
   private int gameRulePolicyTicks;

   public OmpWorldEvents(IslandClaimEvents claimEvents) {
      this.claimEvents = claimEvents;
   }

   @SubscribeEvent
   public void onServerStarted(ServerStartedEvent event) {
      MinecraftServer server = event.getServer();
      // A non-One Piece world gets no setup at all; every step below depends on this check.
      ServerLevel level = server.m_129783_();
      if (IslandAccess.isOnePieceWorld(level)) {
         WorldOptions.activate(WorldOptions.forLevel(level));
         WorldGameplaySettings.activate(level);
         this.applyKeepInventoryPolicy(server, true);
         // Throws if the catalog is invalid, which aborts the remaining setup, including the
         // border, spawn and crew restore.
         this.validateCompactCatalog(level);
         // Centres the level's border at the origin and sizes it to the full diameter, e.g. a
         // worldRadius of 5000 gives a size of 10000.
         level.m_6857_().m_61949_(0.0, 0.0);
         level.m_6857_().m_61917_(OmpWorld.worldRadius() * 2.0);
         // The spawn point comes from safeSpawnInLevel, so it follows the real surface height
         // rather than the raw generated position.
         level.m_8733_(this.safeSpawnInLevel(level, UniqueIslandCatalog.EAST_BLUE_STARTER), 0.0F);
         // Restores missing crews first and then saves, so the stored snapshot reflects the live
         // state after startup.
         CrewPersistenceStore.restoreMissingCrews();
         CrewPersistenceStore.saveCurrent("server started");
         // Claim titles are exported once here; onServerTick repeats the export every 1200 ticks
         // while competition mode stays on.
         if (this.serverCompetition()) {
            ClaimTitleExporter.export(level);
            MineMineNoMiBridge.logPotentialGriefSources();
         }

         OmpWorld.LOGGER.info(
            "One Piece overworld boundary configured at {}x{} with {}-block rounded corners; starter spawn set at {}.",
            OmpWorld.worldRadius() * 2,
            OmpWorld.worldHalfHeight() * 2,
            OmpWorld.worldCornerRadius(),
            level.m_220360_()
         );
      }
   }

   /**
    * Requires exactly 169 non-minor islands, a minor count equal to the world option, ids and
    * lower-cased names without duplicates, every island except fishman_island and mariejois
    * passing the boundary test with its radius plus 500, and each island being the one
    * claimIslandAt finds at its own centre. Any failure throws with every count and offending id.
    */
   private void validateCompactCatalog(ServerLevel level) {
      var islands = OnePieceGeography.allClaimIslands(level.m_7328_());
      long minor = islands.stream().filter(i -> i.kind() == IslandKind.MINOR_PROCEDURAL).count();
      // Canonical means every island whose kind is not MINOR_PROCEDURAL, so the two counts always
      // add up to the list size.
      long canonical = islands.size() - minor;
      long uniqueIds = islands.stream().map(IslandDefinition::id).distinct().count();
      long uniqueNames = islands.stream().map(i -> i.displayName().toLowerCase(Locale.ROOT)).distinct().count();
      var outside = islands.stream()
         .filter(i -> !i.id().equals("fishman_island") && !i.id().equals("mariejois"))
         .filter(i -> !RoundedWorldBoundary.contains(i.centerX(), i.centerZ(), i.radius() + 500))
         .map(IslandDefinition::id)
         .toList();
      // An island is undetectable when the lookup at its own centre returns nothing or returns a
      // different id.
      var undetectable = islands.stream().filter(i -> !OnePieceGeography.claimIslandAt(level.m_7328_(), i.centerX(), i.centerZ()).map(d -> d.id().equals(i.id())).orElse(false)).map(IslandDefinition::id).toList();
      if (canonical != 169L || minor != WorldOptions.forLevel(level).minorIslandCount() || uniqueIds != islands.size() || uniqueNames != islands.size() || !outside.isEmpty() || !undetectable.isEmpty()) {
         // Duplicate counts are the list size minus the distinct count, e.g. 180 islands with 179
         // distinct ids reports duplicateIds=1.
         throw new IllegalStateException("Invalid compact world catalog: canonical=" + canonical + ", minor=" + minor + ", duplicateIds=" + (islands.size() - uniqueIds) + ", duplicateNames=" + (islands.size() - uniqueNames) + ", outside=" + outside + ", undetectable=" + undetectable);
      } else {
         OmpWorld.LOGGER.info("Validated compact world catalog: {} canonical and {} minor islands.", canonical, minor);
      }
   }

   /**
    * Clears every map, every tick counter and every spawner's memory, and resets the active world
    * options, so a server started again in the same process begins with no leftover state.
    */
   @SubscribeEvent
   public void onServerStopped(ServerStoppedEvent event) {
      IslandTeleportService.stop(event.getServer());
      this.lastIslandByPlayer.clear();
      this.lastProtectedTerritoryByPlayer.clear();
      this.lastRedLineWarningByPlayer.clear();
      this.lastCalmBeltWarningByPlayer.clear();
      this.calmBeltBoatExposureTicks.clear();
      this.keepInventoryRiskByPlayer.clear();
      this.processedRiskDeaths.clear();
      this.fishmanRouteCooldownByEntity.clear();
      this.skypieaStreamCooldownByEntity.clear();
      this.playersInsideCalmBelt.clear();
      this.pendingCharacterResyncs.clear();
      this.gameRulePolicyTicks = 0;
      this.crewReconcileTicks = 0;
      this.claimExportTicks = 0;
      this.calmBeltMobSpawner.reset();
      this.mariejoisMobSpawner.reset();
      this.reverseMountainMobSpawner.reset();
      this.weakFactionMobSpawner.reset();
      WorldOptions.resetActive();
   }

   @SubscribeEvent
   public void onServerStopping(ServerStoppingEvent event) {
      // Teleports are stopped both here and again on the stopped event. Crews are saved only for a
      // One Piece world.
      IslandTeleportService.stop(event.getServer());
      if (IslandAccess.isOnePieceWorld(event.getServer().m_129783_())) {
         CrewPersistenceStore.saveCurrent("server stopping");
      }
   }

   @SubscribeEvent
   public void onServerTick(TickEvent.ServerTickEvent event) {
      // Work runs once per tick, in the END phase. Teleports advance in any world, but the
      // counters advance only in a One Piece world.
      if (event.phase == TickEvent.Phase.END) {
         IslandTeleportService.tick(event.getServer());
         if (IslandAccess.isOnePieceWorld(event.getServer().m_129783_())) {
            this.gameRulePolicyTicks++;
            // 1200 ticks is one minute at the standard 20 ticks per second. The game-rule policy
            // is reapplied on this schedule without logging.
            if (this.gameRulePolicyTicks >= 1200) {
               this.gameRulePolicyTicks = 0;
               this.applyKeepInventoryPolicy(event.getServer(), false);
            }

            this.crewReconcileTicks++;
            if (this.crewReconcileTicks >= 1200) {
               this.crewReconcileTicks = 0;
               // A null focus makes reconcileCrews resync every online player instead of a single
               // one.
               this.reconcileCrews(event.getServer(), null);
            }

            if (this.serverCompetition()) {
               // This counter advances only in competition mode, so exports pause while the gate
               // is off.
               this.claimExportTicks++;
               if (this.claimExportTicks >= 1200) {
                  this.claimExportTicks = 0;
                  ClaimTitleExporter.export(event.getServer().m_129783_());
               }
            }
         }
      }
   }

   @SubscribeEvent
   public void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         // Runs only on the logical server and only for ServerPlayer instances.
         if (!event.player.m_9236_().f_46443_ && event.player instanceof ServerPlayer player) {
            if (!IslandAccess.isOnePieceWorld(player.m_284548_())) {
               return;
            }
            // Character resyncs run before the dimension check, so a scheduled resync still
            // happens while the player is in another dimension.
            this.runPendingCharacterResync(player);
            // Outside the f_46428_ dimension the risk state is forced to false, and the starter
            // choice is closed if it is open; none of the per-tick overworld work runs.
            if (player.m_9236_().m_46472_() != Level.f_46428_) {
               this.updateKeepInventoryRiskState(player, false);
               this.closeStarterChoiceOutsideOverworld(player);
               return;
            }

            PlayerSpawnData initialSpawns = PlayerSpawnData.get(player.m_284548_());
            // While the initial spawn is pending, the starter teleport is retried every 200 ticks
            // of the player's own tick count unless one is already queued, and all other per-tick
            // work is skipped.
            if (initialSpawns.initialSpawnPending(player.m_20148_())) {
               if (player.f_19797_ % 200 == 0 && !IslandTeleportService.isPending(player.m_20148_())) {
                  this.teleportToStarter(player, initialSpawns.assignIfAbsent(player.m_20148_()), "Spawn inicial pronto.", "Initial spawn ready.");
               }
               return;
            }

            this.wrapIfNeeded(player);
            this.updateKeepInventoryRiskState(player, this.isKeepInventoryRiskArea(player));
            this.assistReverseMountainBoat(player);
            this.handleFishmanRoute(player);
            this.handleSkypieaKnockUpStream(player);
            // Red Line item pickup, the Haki gate and the Calm Belt effects all depend on the
            // hazards setting, while the travel currents above run regardless.
            if (WorldGameplaySettings.forLevel(player.m_284548_()).hazardsEnabled()) {
               this.touchNearbyRedLineItems(player);
               this.enforceRedLineHakiGate(player);
               this.applyCalmBeltHazards(player);
            }
            this.announceIslandIfChanged(player);
            this.closeStarterChoiceIfLeft(player);
            if (this.serverCompetition()) {
               this.announceProtectedTerritoryIfChanged(player);
            }

            // Sea King spawning and patrol spawning are switched by separate gameplay settings.
            if (WorldGameplaySettings.forLevel(player.m_284548_()).seaKingSpawns()) {
               this.calmBeltMobSpawner.tick(player);
            }
            if (WorldGameplaySettings.forLevel(player.m_284548_()).patrolSpawns()) {
               this.mariejoisMobSpawner.tick(player);
               this.reverseMountainMobSpawner.tick(player);
               this.weakFactionMobSpawner.tick(player);
            }
            if (this.serverCompetition()) {
               this.claimEvents.trackPlayerTick(player);
            }
         }
      }
   }

   @SubscribeEvent
   public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
      // Starter assignment happens only when the player logs in within the f_46428_ dimension of a
      // One Piece world.
      if (event.getEntity() instanceof ServerPlayer player) {
         if (IslandAccess.isOnePieceWorld(player.m_284548_())) {
            if (player.m_9236_().m_46472_() == Level.f_46428_) {
               PlayerSpawnData spawnData = PlayerSpawnData.get(player.m_284548_());
               // Read before assignIfAbsent, because after that call hasAssignment would always be
               // true.
               boolean firstAssignment = !spawnData.hasAssignment(player.m_20148_());
               IslandDefinition island = spawnData.assignIfAbsent(player.m_20148_());
               // Also covers players whose earlier initial spawn was never completed, e.g. a
               // player who logged out before the teleport arrived.
               if (firstAssignment || spawnData.initialSpawnPending(player.m_20148_())) {
                  this.teleportToStarter(
                     player, island, "Spawn inicial definido em " + island.displayName() + ".", "Initial spawn set to " + this.englishIsland(island.displayName()) + "."
                  );
                  player.m_213846_(
                     OmpMessages.component(
                        player,
                        "Voce pode trocar sua ilha inicial com /starter east, /starter north, /starter west ou /starter south enquanto ainda estiver na ilha.",
                        "You can change your starter island with /starter east, /starter north, /starter west, or /starter south while you are still on the island."
                     )
                  );
               }
            }

            // On login in competition mode: missing crews are restored with this player as the
            // resync focus, an activity summary is sent, and the delayed character resyncs are
            // scheduled.
            if (this.serverCompetition()) {
               this.reconcileCrews(player.f_8924_, player);
               IslandActivityData.get(player.f_8924_.m_129783_()).sendSummary(player, true, false);
               this.scheduleCharacterResync(player);
            }
         }
      }
   }

   @SubscribeEvent
   public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Only entries keyed by the player's own UUID are removed; boat exposure and cooldown
      // entries keyed by a vehicle's UUID stay.
      IslandTeleportService.cancel(event.getEntity().m_20148_());
      this.lastIslandByPlayer.remove(event.getEntity().m_20148_());
      this.lastProtectedTerritoryByPlayer.remove(event.getEntity().m_20148_());
      this.lastRedLineWarningByPlayer.remove(event.getEntity().m_20148_());
      this.lastCalmBeltWarningByPlayer.remove(event.getEntity().m_20148_());
      this.keepInventoryRiskByPlayer.remove(event.getEntity().m_20148_());
      this.processedRiskDeaths.remove(event.getEntity().m_20148_());
      this.fishmanRouteCooldownByEntity.remove(event.getEntity().m_20148_());
      this.skypieaStreamCooldownByEntity.remove(event.getEntity().m_20148_());
      this.playersInsideCalmBelt.remove(event.getEntity().m_20148_());
      this.pendingCharacterResyncs.remove(event.getEntity().m_20148_());
      this.mariejoisMobSpawner.forget(event.getEntity().m_20148_());
      this.reverseMountainMobSpawner.forget(event.getEntity().m_20148_());
   }

   // Inside the risk area the inventory is dropped even though Keep Inventory is on; the Log Pose is kept.
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onRiskAreaPlayerDeath(LivingDeathEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         if (this.isKeepInventoryRiskArea(player)
            && player.m_284548_().m_46469_().m_46207_(GameRules.f_46133_)
            && this.processedRiskDeaths.add(player.m_20148_())) {
            // Stacks that match EnchantmentHelper.m_44924_ are removed from their slot before the
            // drop, so they never reach the ground.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
               ItemStack stack = player.m_150109_().m_8020_(slot);
               if (!stack.m_41619_() && EnchantmentHelper.m_44924_(stack)) {
                  player.m_150109_().m_8016_(slot);
               }
            }

            // The Log Pose is taken out before m_36071_ empties the inventory and is put back
            // afterwards, so it is the only item the player keeps.
            ItemStack retainedLogPose = LogPoseInventory.extractForDeath(player);
            // Seven points per unit of f_36078_, capped at 100, and zero when m_5833_ is true;
            // e.g. 10 gives 70 and 20 gives 140, which is capped to 100.
            int experienceReward = player.m_5833_() ? 0 : Math.min(100, player.f_36078_ * 7);
            player.m_150109_().m_36071_();
            LogPoseInventory.restoreAfterDeath(player, retainedLogPose);
            if (experienceReward > 0) {
               ExperienceOrb.m_147082_(player.m_284548_(), player.m_20182_(), experienceReward);
            }

            // All three experience fields are zeroed after the orb has been spawned from the value
            // computed above.
            player.f_36078_ = 0;
            player.f_36079_ = 0;
            player.f_36080_ = 0.0F;
            OmpWorld.LOGGER
               .info(
                  "Applied One Piece risk-area death drops for {} at {} {}.",
                  player.m_36316_().getName(), player.m_9236_().m_46472_().m_135782_(), player.m_20183_()
               );
         }
      }
   }

   @SubscribeEvent
   public void onPlayerClone(PlayerEvent.Clone event) {
      // Only a death clone clears the flag, so the player's next risk-area death is handled again.
      if (event.isWasDeath()) {
         this.processedRiskDeaths.remove(event.getEntity().m_20148_());
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         if (!player.m_9236_().f_46443_ && IslandAccess.isOnePieceWorld(player.m_284548_())) {
            Entity target = event.getTarget();
            ItemStack stack = event.getItemStack();
            // Only dense kairoseki used on a supported boat is handled. A boat that already has a
            // native coating just reports its progress, and the event is left uncancelled.
            if (KairosekiBoatHelper.isSupportedBoat(target) && KairosekiBoatHelper.isDenseKairoseki(stack)) {
               if (KairosekiBoatHelper.hasNativeCoating(target)) {
                  KairosekiBoatHelper.sendProgress(player, target);
                  return;
               }

               // When the fallback coating is applied, the event is cancelled with SUCCESS so no
               // other interaction handling follows.
               if (KairosekiBoatHelper.applyFallbackCoating(player, target, stack)) {
                  event.setCanceled(true);
                  event.setCancellationResult(InteractionResult.SUCCESS);
               }

               return;
            }
         }
      }
   }

   @SubscribeEvent
   public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         if (player.m_9236_().m_46472_() == Level.f_46428_ && IslandAccess.isOnePieceWorld(player.m_284548_())) {
            // Runs only when m_8961_ returns null. The assigned starter island is created if
            // missing, and the player is sent there.
            if (player.m_8961_() == null) {
               PlayerSpawnData spawnData = PlayerSpawnData.get(player.m_284548_());
               IslandDefinition island = spawnData.assignIfAbsent(player.m_20148_());
               this.teleportToStarter(
                  player, island, "Voce renasceu em " + island.displayName() + ".", "You respawned at " + this.englishIsland(island.displayName()) + "."
               );
            }
         }
      }
   }

   private void wrapIfNeeded(ServerPlayer player) {
      double x = player.m_20185_();
      double z = player.m_20189_();
      double targetX = x;
      double targetZ = z;
      // Each axis is tested and wrapped on its own using the position from before the move, so
      // both can change in the same tick.
      if (WorldSeamLayout.shouldWrapX(x, z)) {
         targetX = WorldSeamLayout.wrappedX(x, z);
      }

      if (WorldSeamLayout.shouldWrapZ(x, z)) {
         targetZ = WorldSeamLayout.wrappedZ(x, z);
      }

      // Without wrapping, clamp the player 20 blocks inside the rounded boundary instead.
      if (!WorldGameplaySettings.forLevel(player.m_284548_()).borderWrapping()) {
         // The clamp replaces any wrap targets. X is limited first, and the Z limit then uses the
         // clamped X; e.g. with maxXAt(z)=5000, the limit is 4980, so x=4990 becomes 4980 and
         // x=-4995 becomes -4980.
         double maxX = Math.max(0.0, RoundedWorldBoundary.maxXAt(z) - 20.0);
         targetX = Math.max(-maxX, Math.min(maxX, x));
         double maxZ = Math.max(0.0, RoundedWorldBoundary.maxZAt(targetX) - 20.0);
         targetZ = Math.max(-maxZ, Math.min(maxZ, z));
      }

      if (targetX != x || targetZ != z) {
         // The root vehicle is moved rather than the rider, so a boat and its passengers stay
         // together. The chunk at the destination is touched first.
         Entity teleportTarget = player.m_20201_();
         player.m_284548_().m_46865_(new BlockPos((int)Math.floor(targetX), player.m_146904_(), (int)Math.floor(targetZ)));
         teleportTarget.m_6021_(targetX, teleportTarget.m_20186_(), targetZ);
         teleportTarget.m_20256_(teleportTarget.m_20184_());
         player.m_5661_(Component.m_237113_("You crossed the world boundary."), true);
      }
   }

   private void applyKeepInventoryPolicy(MinecraftServer server, boolean logResult) {
      ServerLevel level = server.m_129783_();
      // Uses the local generator-class test rather than IslandAccess.
      if (this.isOnePieceWorld(level)) {
         WorldGameplaySettings.applyInventoryRule(level);
         // With MMNM rules on, game rule f_46134_ is set to true every time the policy runs, not
         // only at startup.
         if (WorldGameplaySettings.forLevel(level).mmnmRules()) {
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(true, server);
         }
         if (logResult) {
            OmpWorld.LOGGER.info("One Piece game-rule policy applied from saved Keep Inventory settings.");
         }
      }
   }

   /**
    * The risk area needs keep-inventory mode "one_piece", the f_46428_ dimension, a position
    * inside the rounded boundary, a negative block X and the GRAND_LINE region. E.g. a Grand Line
    * block at x=-3000 is at risk, but x=3000 is not.
    */
   private boolean isKeepInventoryRiskArea(ServerPlayer player) {
      int blockX = player.m_146903_();
      int blockZ = player.m_146907_();
      return IslandAccess.isOnePieceWorld(player.m_284548_())
         && "one_piece".equals(WorldGameplaySettings.keepInventoryMode(player.m_284548_()))
         && player.m_9236_().m_46472_() == Level.f_46428_
         && this.isOnePieceWorld(player.m_284548_())
         && RoundedWorldBoundary.contains(player.m_20185_(), player.m_20189_())
         && blockX < 0
         && OnePieceGeography.regionAt(blockX, blockZ) == RegionType.GRAND_LINE;
   }

   private boolean isOnePieceWorld(ServerLevel level) {
      return level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator;
   }

   private void updateKeepInventoryRiskState(ServerPlayer player, boolean insideRiskArea) {
      // Map.put returns the previous value, so reading the old state and storing the new one
      // happen in a single step.
      Boolean previous = this.keepInventoryRiskByPlayer.put(player.m_20148_(), insideRiskArea);
      // First observation: warn only when the player starts inside. Starting outside is silent.
      if (previous == null) {
         if (insideRiskArea) {
            this.sendKeepInventoryEntryWarning(player);
         }
      } else if (previous != insideRiskArea) {
         if (insideRiskArea) {
            this.sendKeepInventoryEntryWarning(player);
         } else {
            player.m_213846_(
               OmpMessages.component(player, "Voce saiu da faixa do Novo Mundo. Keep Inventory esta ativado.", "You left the New World band. Keep Inventory is enabled.")
                  .m_6881_()
                  .m_130940_(ChatFormatting.GREEN)
            );
            OmpWorld.LOGGER.info("Player {} left the New World Keep Inventory risk area.", player.m_36316_().getName());
         }
      }
   }

   private void sendKeepInventoryEntryWarning(ServerPlayer player) {
      player.m_213846_(
         OmpMessages.component(
               player,
               "AVISO: Voce entrou no Novo Mundo. Ao morrer, voce derrubara seu inventario.",
               "WARNING: You entered the New World. You will drop your inventory on death."
            )
            .m_6881_()
            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
      );
      OmpWorld.LOGGER.info("Player {} entered the New World Keep Inventory risk area.", player.m_36316_().getName());
   }

   private void enforceRedLineHakiGate(ServerPlayer player) {
      // Checked every 5 ticks. Players for whom m_7500_, m_5833_ or m_20310_(2) is true are never
      // pushed.
      if (player.f_19797_ % 5 == 0 && !player.m_7500_() && !player.m_5833_() && !player.m_20310_(2)) {
         if (!OnePieceGeography.isHighRedLine(player.m_146903_(), player.m_146907_(), player.m_146904_())) {
            return;
         }

         if (MineMineNoMiBridge.hasAdeptBusoshoku(player)) {
            return;
         }

         Vec3 push = this.redLinePushVector(player);
         // The horizontal push is the unit vector scaled by 1.9, with a fixed 0.55 added upward.
         player.m_5997_(push.f_82479_ * 1.9, 0.55, push.f_82481_ * 1.9);
         player.f_19864_ = true;
         long now = player.m_284548_().m_46467_();
         // The default of -200 lets the first warning fire immediately even at game time 0, since
         // 0 - (-200) = 200 is at least 80.
         long previous = this.lastRedLineWarningByPlayer.getOrDefault(player.m_20148_(), -200L);
         if (now - previous >= 80L) {
            this.lastRedLineWarningByPlayer.put(player.m_20148_(), now);
            player.m_5661_(Component.m_237113_("A Red Line repele quem nao domina Busoshoku Haki Adept."), true);
         }
      }
   }

   private void touchNearbyRedLineItems(ServerPlayer player) {
      if (!player.m_5833_()) {
         // Runs only while the player is on the high Red Line. Only live item entities within the
         // player's box, grown by 1, 0.75 and 1, that are also on the high Red Line get m_6123_
         // with the player.
         if (OnePieceGeography.isHighRedLine(player.m_146903_(), player.m_146907_(), player.m_146904_())) {
            List<ItemEntity> items = player.m_284548_()
               .m_6443_(
                  ItemEntity.class,
                  player.m_20191_().m_82377_(1.0, 0.75, 1.0),
                  item -> item.m_6084_()
                     && OnePieceGeography.isHighRedLine(item.m_146903_(), item.m_146907_(), item.m_146904_())
               );

            for (ItemEntity item : items) {
               item.m_6123_(player);
            }
         }
      }
   }

   /**
    * Only a boat in the Reverse Mountain channel is lifted, and only while it sits below the
    * channel's water level plus 0.08.
    */
   private void assistReverseMountainBoat(ServerPlayer player) {
      Entity vehicle = player.m_20202_();
      if (vehicle instanceof Boat boat) {
         int x = boat.m_146903_();
         int z = boat.m_146907_();
         if (!OnePieceGeography.isReverseMountainChannel(x, z)) {
            return;
         }

         int waterLevel = OnePieceGeography.reverseChannelWaterLevel(player.m_284548_().m_7328_(), x, z);
         double targetY = waterLevel + 0.08;
         if (boat.m_20186_() >= targetY) {
            return;
         }

         Vec3 movement = boat.m_20184_();
         // The lift is 8% of the gap, clamped to the range 0.08 to 0.24; e.g. 1 block below gives
         // 0.08, 2 gives 0.16, and 5 gives 0.4, which is capped to 0.24. A larger upward speed the
         // boat already has is kept.
         double lift = Math.min(0.24, Math.max(0.08, (targetY - boat.m_20186_()) * 0.08));
         boat.m_20334_(movement.f_82479_, Math.max(movement.f_82480_, lift), movement.f_82481_);
      }
   }

   private void handleFishmanRoute(ServerPlayer player) {
      // Everything here acts on the root vehicle, so a boat is carried along with its rider, and
      // the cooldown is kept per vehicle.
      Entity target = player.m_20201_();
      long now = player.m_284548_().m_46467_();
      if (now < this.fishmanRouteCooldownByEntity.getOrDefault(target.m_20148_(), 0L)) {
         return;
      }

      // A portal trigger teleports to the island entry and starts an 80-tick cooldown, which stops
      // the trigger from firing again right away.
      if (FishmanIslandLayout.isPortalTrigger(target)) {
         BlockPos entry = FishmanIslandLayout.entryPos(player.m_284548_().m_7328_());
         this.teleportRouteTarget(player, target, entry, new Vec3(0.16, 0.02, -0.02), "Corrente submarina: Ilha dos Homens-Peixe.");
         this.fishmanRouteCooldownByEntity.put(target.m_20148_(), now + 80L);
      } else {
         if (FishmanIslandLayout.isInApproachRoute(target)) {
            Vec3 movement = target.m_20184_();
            Vec3 assist = FishmanIslandLayout.routeAssistVector(target);
            // Supported boats keep more of their own speed (0.86 horizontal, 0.82 vertical) than
            // swimmers do (0.78 and 0.7), and both then get the route's assist vector added.
            if (KairosekiBoatHelper.isSupportedBoat(target)) {
               target.m_20334_(
                  movement.f_82479_ * 0.86 + assist.f_82479_, movement.f_82480_ * 0.82 + assist.f_82480_, movement.f_82481_ * 0.86 + assist.f_82481_
               );
            } else {
               target.m_20334_(
                  movement.f_82479_ * 0.78 + assist.f_82479_, movement.f_82480_ * 0.7 + assist.f_82480_, movement.f_82481_ * 0.78 + assist.f_82481_
               );
            }

            target.f_19864_ = true;
         }

         if (FishmanIslandLayout.isInHotStream(target, player.m_284548_().m_7328_())) {
            // At the top of the hot stream, a target moving down is pushed back down. Otherwise it
            // is sent to the ocean exit on a freshly placed platform, with a cooldown.
            if (FishmanIslandLayout.reachedHotStreamTop(target)) {
               if (this.isTryingToDescendFishmanHotStream(player, target)) {
                  this.pushDownFishmanHotStream(target);
               } else {
                  BlockPos exit = FishmanIslandLayout.oceanExitPos();
                  this.placeFishmanExitPlatform(player.m_284548_(), exit);
                  this.teleportRouteTarget(player, target, exit, new Vec3(0.0, 0.26, 0.0), "Hot stream: retorno ao oceano.");
                  this.fishmanRouteCooldownByEntity.put(target.m_20148_(), now + 80L);
               }
            } else {
               Vec3 movement = target.m_20184_();
               // Below the top, horizontal speed is damped and upward speed is kept at 0.31 or
               // more.
               target.m_20334_(movement.f_82479_ * 0.82, Math.max(movement.f_82480_, 0.31), movement.f_82481_ * 0.82);
               target.f_19864_ = true;
            }
         }
      }
   }

   private boolean isTryingToDescendFishmanHotStream(ServerPlayer player, Entity target) {
      // Counts as descending when vertical speed is below -0.035 or when, with the player not
      // riding anything, m_6144_ is true.
      return target.m_20184_().f_82480_ < -0.035 || target == player && player.m_6144_();
   }

   private void pushDownFishmanHotStream(Entity target) {
      Vec3 movement = target.m_20184_();
      double centerX = FishmanIslandLayout.hotStreamX() + 0.5;
      double centerZ = FishmanIslandLayout.hotStreamZ() + 0.5;
      // The pull toward the stream's column centre is 0.025 per block of offset, clamped to
      // ±0.045; e.g. 1 block off gives 0.025, and 3 blocks gives 0.075, which is clamped to 0.045.
      double pullX = Math.max(-0.045, Math.min(0.045, (centerX - target.m_20185_()) * 0.025));
      double pullZ = Math.max(-0.045, Math.min(0.045, (centerZ - target.m_20189_()) * 0.025));
      // Downward speed is held at -0.18 or faster, so the target keeps sinking.
      target.m_20334_(movement.f_82479_ * 0.72 + pullX, Math.min(movement.f_82480_, -0.18), movement.f_82481_ * 0.72 + pullZ);
      target.f_19864_ = true;
   }

   private void placeFishmanExitPlatform(ServerLevel level, BlockPos exit) {
      level.m_46865_(exit);
      // The platform sits one block below the exit position.
      BlockPos center = exit.m_7495_();

      // 5x5 platform without its corners
      for (int dx = -2; dx <= 2; dx++) {
         for (int dz = -2; dz <= 2; dz++) {
            // The four corners are skipped, so the platform is a 5x5 square without them: 21
            // blocks.
            if (Math.abs(dx) != 2 || Math.abs(dz) != 2) {
               BlockPos pos = center.m_7918_(dx, 0, dz);
               if (this.canReplaceWithRoutePlatform(level, pos)) {
                  level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 3);
               }
            }
         }
      }
   }

   private boolean canReplaceWithRoutePlatform(ServerLevel level, BlockPos pos) {
      BlockState state = level.m_8055_(pos);
      // Only positions that are m_60795_ or hold fluid in f_13131_ are replaced, so existing solid
      // blocks stay in place.
      return state.m_60795_() || state.m_60819_().m_205070_(FluidTags.f_13131_);
   }

   private void handleSkypieaKnockUpStream(ServerPlayer player) {
      Entity target = player.m_20201_();
      long now = player.m_284548_().m_46467_();
      if (now < this.skypieaStreamCooldownByEntity.getOrDefault(target.m_20148_(), 0L)) {
         return;
      }

      // The stream and landing positions depend on the world seed.
      long seed = player.m_284548_().m_7328_();
      if (SkypieaLayout.isInKnockUpStream(target, seed)) {
         if (SkypieaLayout.reachedSkyTop(target, seed)) {
            BlockPos landing = SkypieaLayout.landingPos(seed);
            this.teleportRouteTarget(player, target, landing, new Vec3(0.22, 0.08, 0.0), "Knock Up Stream: Skypiea.");
            // After the landing teleport, the stream is ignored for 120 ticks for that entity.
            this.skypieaStreamCooldownByEntity.put(target.m_20148_(), now + 120L);
         } else {
            Vec3 movement = target.m_20184_();
            Vec3 assist = SkypieaLayout.streamAssistVector(target, seed);
            // Boats are damped harder horizontally (0.58 against 0.68), and vertical speed never
            // drops below the assist's vertical part.
            double horizontalDamping = KairosekiBoatHelper.isSupportedBoat(target) ? 0.58 : 0.68;
            target.m_20334_(
               movement.f_82479_ * horizontalDamping + assist.f_82479_, Math.max(movement.f_82480_, assist.f_82480_), movement.f_82481_ * horizontalDamping + assist.f_82481_
            );
            target.f_19864_ = true;
            if (target == player) {
               // Only a player who is not riding gets effect f_19593_, for 40 ticks at amplifier
               // 1, with ambient and visible both false.
               player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 40, 1, false, false));
            }
         }
      }
   }

   private void teleportRouteTarget(ServerPlayer player, Entity target, BlockPos pos, Vec3 movement, String message) {
      player.m_284548_().m_46865_(pos);
      // Places the target at the centre of the block and replaces its motion with the given vector
      // instead of keeping its old speed.
      target.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
      target.m_20256_(movement);
      target.f_19864_ = true;
      player.m_5661_(Component.m_237113_(message), true);
   }

   private void applyCalmBeltHazards(ServerPlayer player) {
      // The Reverse Mountain channel counts as safe even though it crosses the Calm Belt.
      boolean inDanger = OnePieceGeography.isCalmBelt(player.m_146903_(), player.m_146907_())
         && !OnePieceGeography.isReverseMountainChannel(player.m_146903_(), player.m_146907_());
      Entity vehicle = player.m_20202_();
      if (inDanger && !player.m_7500_() && !player.m_5833_()) {
         // Set.add returns true only on first entry, so the entry message shows once per stay.
         if (this.playersInsideCalmBelt.add(player.m_20148_())) {
            player.m_5661_(OmpMessages.component(player, "Voce entrou no Calm Belt.", "You entered the Calm Belt."), true);
         }
         boolean leftSide = player.m_146903_() < 0;
         int slownessAmplifier = leftSide ? 1 : 0;
         // The effect is reapplied every tick for 60 ticks, so it lasts as long as the player
         // stays inside; the amplifier is 1 west of x=0 and 0 east of it.
         player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, slownessAmplifier, true, true));
         boolean vehicleIsBoat = KairosekiBoatHelper.isSupportedBoat(vehicle);
         // A fully coated boat has its exposure count cleared and takes no harm.
         if (vehicleIsBoat && KairosekiBoatHelper.isFullyCoated(vehicle)) {
            this.calmBeltBoatExposureTicks.remove(vehicle.m_20148_());
         } else if (vehicleIsBoat) {
            this.warnCalmBelt(
               player,
               "Barcos comuns nao atravessam o Calm Belt. Revestimento de kairoseki necessario.",
               "Common boats cannot cross the Calm Belt. Kairoseki coating required."
            );
            // The count grows by one per tick the boat spends there. At 60 (three seconds at 20
            // ticks per second) the boat gets m_20153_, takes 100 damage from m_269264_, gets
            // m_146870_ if it is still not removed, and its count is dropped.
            int ticks = this.calmBeltBoatExposureTicks.merge(vehicle.m_20148_(), 1, Integer::sum);
            if (ticks >= 60) {
               vehicle.m_20153_();
               vehicle.m_6469_(vehicle.m_269291_().m_269264_(), 100.0F);
               if (!vehicle.m_213877_()) {
                  vehicle.m_146870_();
               }

               this.calmBeltBoatExposureTicks.remove(vehicle.m_20148_());
            }
         } else if (player.m_20072_()) {
            // Without a boat, while m_20072_ is true, damage is dealt every 20 ticks: 6 west of
            // x=0 and 3 east of it.
            float damage = leftSide ? 6.0F : 3.0F;
            if (player.f_19797_ % 20 == 0) {
               player.m_6469_(player.m_269291_().m_269425_(), damage);
            }
         } else if (vehicle == null && !player.m_20096_()) {
            this.pullFlyingPlayerDown(player);
         }
      } else {
         this.leaveCalmBelt(player, vehicle);
      }
   }

   private void leaveCalmBelt(ServerPlayer player, Entity vehicle) {
      this.playersInsideCalmBelt.remove(player.m_20148_());
      if (vehicle != null) {
         // Clears the boat's count only while the player is still riding it.
         this.calmBeltBoatExposureTicks.remove(vehicle.m_20148_());
      }
   }

   private void warnCalmBelt(ServerPlayer player, String pt, String en) {
      long now = player.m_284548_().m_46467_();
      long previous = this.lastCalmBeltWarningByPlayer.getOrDefault(player.m_20148_(), -200L);
      // The default of -200 makes the first warning immediate; after that, at most one warning
      // every 100 ticks.
      if (now - previous >= 100L) {
         this.lastCalmBeltWarningByPlayer.put(player.m_20148_(), now);
         player.m_5661_(OmpMessages.component(player, pt, en), true);
      }
   }

   private void pullFlyingPlayerDown(ServerPlayer player) {
      Vec3 movement = player.m_20184_();
      // Each tick 0.015 is subtracted from vertical speed, down to a floor of -0.08; e.g. 0.0
      // becomes -0.015, and -0.07 becomes -0.08. A speed already at -0.08 or lower is left alone.
      if (!(movement.f_82480_ <= -0.08)) {
         player.m_20334_(movement.f_82479_, Math.max(-0.08, movement.f_82480_ - 0.015), movement.f_82481_);
         player.f_19864_ = true;
      }
   }

   private Vec3 redLinePushVector(ServerPlayer player) {
      double x = player.m_20185_();
      double z = player.m_20189_();
      double dx;
      double dz;
      // In the Reverse Mountain area the push is almost entirely along x, away from x=0, with z
      // scaled by 0.08.
      if (OnePieceGeography.isReverseMountainArea(player.m_146903_(), player.m_146907_())) {
         dx = x;
         dz = z * 0.08;
      } else {
         int radius = OmpWorld.worldRadius();
         // Beyond 75% of the radius the push points away from the nearest x edge, back toward the
         // centre; closer in, it points away from x=0. E.g. with radius 5000, x=4900 gives
         // dx=-100, and x=3000 gives dx=3000.
         double coreX = Math.abs(x) > radius * 0.75 ? Math.copySign(radius, x) : 0.0;
         dx = x - coreX;
         dz = z * 0.12;
      }

      // Normalised to length 1; e.g. x=100, z=500 outside Reverse Mountain gives dx=100, dz=60,
      // length 116.6 and the result (0.857, 0, 0.514).
      double length = Math.sqrt(dx * dx + dz * dz);
      // A target at the pushing point has no direction, so the push falls back to straight along x
      // on the player's side of x=0.
      if (length < 0.001) {
         dx = x >= 0.0 ? 1.0 : -1.0;
         dz = 0.0;
         length = 1.0;
      }

      return new Vec3(dx / length, 0.0, dz / length);
   }

   private void teleportToStarter(ServerPlayer player, IslandDefinition island, String pt, String en) {
      // The teleport is queued, not done at once. The predicate cancels it if the player's
      // assigned island has changed by the time it runs.
      IslandTeleportService.request(
         player,
         island,
         current -> PlayerSpawnData.get(current.m_284548_())
            .assignedIsland(current.m_20148_())
            .map(value -> value.id().equals(island.id()))
            .orElse(false),
         (current, pos) -> {
            // The player is dismounted first, so only the player moves.
            if (current.m_20202_() != null) {
               current.m_8127_();
            }

            ServerLevel arrivalLevel = current.m_284548_();
            BlockPos high = SpawnFallProtection.highSpawn(current, pos);
            current.m_6021_(high.m_123341_() + 0.5, high.m_123342_(), high.m_123343_() + 0.5);
            // Arrival is accepted only if the level is unchanged and m_82557_ to the prepared
            // position is at most 4. Only then are fall protection and completion recorded;
            // otherwise it throws, and the initial spawn stays pending for a retry.
            if (current.m_284548_() == arrivalLevel && !(current.m_20182_().m_82557_(Vec3.m_82539_(high)) > 4.0)) {
               SpawnFallProtection.grant(current);
               PlayerSpawnData.get(arrivalLevel).completeInitialSpawn(current.m_20148_());
               current.m_5661_(OmpMessages.component(current, pt, en), true);
            } else {
               throw new IllegalStateException("Starter teleport did not reach its prepared arrival");
            }
         }
      );
   }

   private void scheduleCharacterResync(ServerPlayer player) {
      long now = player.m_284548_().m_46467_();
      // Replaces any earlier schedule, restarting at attempt 0 with the first resync 20 ticks from
      // now.
      this.pendingCharacterResyncs.put(player.m_20148_(), new CharacterResync(now + 20L, 0));
   }

   private void runPendingCharacterResync(ServerPlayer player) {
      CharacterResync state = this.pendingCharacterResyncs.get(player.m_20148_());
      if (state != null) {
         long now = player.m_284548_().m_46467_();
         if (now >= state.nextTick()) {
            MineMineNoMiBridge.resyncCharacterData(player);
            int nextAttempt = state.attempt() + 1;
            // Three resyncs in total, spaced 20, 40 and 60 ticks apart; e.g. scheduled at t=1000,
            // they run at 1020, 1060 and 1120.
            if (nextAttempt >= 3) {
               this.pendingCharacterResyncs.remove(player.m_20148_());
            } else {
               long delay = nextAttempt == 1 ? 40L : 60L;
               this.pendingCharacterResyncs.put(player.m_20148_(), new CharacterResync(now + delay, nextAttempt));
            }
         }
      }
   }

   private void reconcileCrews(MinecraftServer server, ServerPlayer focus) {
      if (IslandAccess.isOnePieceWorld(server.m_129783_())) {
         int restored = CrewPersistenceStore.restoreMissingCrews();
         // Nothing is saved or resynced when no crew was restored.
         if (restored > 0) {
            CrewPersistenceStore.saveCurrent("crew reconcile");
            if (focus != null) {
               MineMineNoMiBridge.resyncCharacterData(focus);
               this.scheduleCharacterResync(focus);
            } else {
               // Without a focus player, every online player gets an immediate resync plus the
               // delayed schedule.
               for (ServerPlayer player : server.m_6846_().m_11314_()) {
                  MineMineNoMiBridge.resyncCharacterData(player);
                  this.scheduleCharacterResync(player);
               }
            }
         }
      }
   }

   private void announceIslandIfChanged(ServerPlayer player) {
      String currentIslandId = OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_())
         .map(IslandDefinition::id)
         .orElse("");
      String previousIslandId = this.lastIslandByPlayer.put(player.m_20148_(), currentIslandId);
      // Shown only on entering a different, non-blank island. Leaving to open sea just stores ""
      // silently.
      if (!currentIslandId.equals(previousIslandId) && !currentIslandId.isBlank()) {
         OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_()).ifPresent(island -> {
            String message = "Ilha: " + island.displayName() + " | Tamanho: " + this.sizeLabel(island);
            if (this.serverCompetition()) {
               message = message + " | Dono: " + this.ownerLabel(player.m_284548_(), island);
            }

            player.m_5661_(Component.m_237113_(message), true);
         });
      }
   }

   private void closeStarterChoiceIfLeft(ServerPlayer player) {
      PlayerSpawnData spawnData = PlayerSpawnData.get(player.m_284548_());
      // Nothing happens unless the player's starter choice is still open.
      if (spawnData.starterChoiceOpen(player.m_20148_())) {
         IslandDefinition assigned = spawnData.assignedIsland(player.m_20148_()).orElse(null);
         if (assigned != null && assigned.starterIsland()) {
            // A queued teleport to the assigned island keeps the choice open even while the player
            // is still elsewhere.
            if (IslandTeleportService.isPendingFor(player.m_20148_(), assigned.id())) {
               return;
            }

            String currentIslandId = OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_())
               .map(IslandDefinition::id)
               .orElse("");
            // Closes once the player stands off the assigned starter island, but not while the
            // initial spawn is still pending.
            if (!assigned.id().equals(currentIslandId) && !spawnData.initialSpawnPending(player.m_20148_())) {
               spawnData.closeStarterChoice(player.m_20148_());
            }
         } else {
            // An assigned island that is not a starter, or no assignment at all, closes the choice
            // right away.
            spawnData.closeStarterChoice(player.m_20148_());
         }
      }
   }

   private void closeStarterChoiceOutsideOverworld(ServerPlayer player) {
      // Reads spawn data from the m_129783_ level, since the player's current level is another
      // dimension here. It closes only when the assigned island is a starter.
      PlayerSpawnData spawnData = PlayerSpawnData.get(player.f_8924_.m_129783_());
      if (spawnData.starterChoiceOpen(player.m_20148_())) {
         spawnData.assignedIsland(player.m_20148_()).filter(IslandDefinition::starterIsland).ifPresent(ignored -> spawnData.closeStarterChoice(player.m_20148_()));
      }
   }

   private void announceProtectedTerritoryIfChanged(ServerPlayer player) {
      String current = this.protectedTerritoryId(player);
      String previous = this.lastProtectedTerritoryByPlayer.put(player.m_20148_(), current);
      // On the first call the previous value is null. If current is "" as well, nothing is shown,
      // because the leave branch needs a non-blank previous id.
      if (!Objects.equals(current, previous)) {
         if (!current.isBlank()) {
            IslandDefinition island = this.islandById(player.m_284548_(), current);
            IslandClaim claim = island == null ? null : IslandClaimsData.get(player.m_284548_()).get(island.id());
            // The entry message needs both the island and its claim. If either lookup fails, the
            // change is stored silently.
            if (island != null && claim != null) {
               this.showTerritoryMessage(
                  player,
                  claim.entryMessage,
                  "Territorio protegido: " + island.displayName() + " | Dono: " + claim.ownerLabel(),
                  "Protected territory: " + this.englishIsland(island.displayName()) + " | Owner: " + this.englishOwner(claim.ownerLabel()),
                  island,
                  claim
               );
            }
         } else if (previous != null && !previous.isBlank()) {
            IslandDefinition island = this.islandById(player.m_284548_(), previous);
            IslandClaim claim = island == null ? null : IslandClaimsData.get(player.m_284548_()).get(island.id());
            // A leave message still shows when the island no longer resolves, using a generic name
            // taken from the id's prefix.
            String islandName = island == null ? this.maskedIslandId(previous) : island.displayName();
            this.showTerritoryMessage(
               player,
               claim == null ? "" : claim.exitMessage,
               "Saiu do territorio protegido: " + islandName,
               "Left protected territory: " + this.englishIsland(islandName),
               island,
               claim
            );
         }
      }
   }

   private String protectedTerritoryId(ServerPlayer player) {
      // Returns "" unless competition and grief protection are both on and the player is near a
      // protected build of an owned claim on a claimable island.
      if (!this.serverCompetition() || !GriefProtectionConfig.enabled()) {
         return "";
      } else {
         IslandDefinition island = OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_()).orElse(null);
         if (island != null && island.claimable()) {
            IslandClaim claim = IslandClaimsData.get(player.m_284548_()).get(island.id());
            return claim != null && claim.hasOwner() && claim.isProtectedNear(player.m_20183_(), GriefProtectionConfig.protectedBuildRadius())
               ? island.id()
               : "";
         } else {
            return "";
         }
      }
   }

   private IslandDefinition islandById(ServerLevel level, String islandId) {
      if (islandId != null && !islandId.isBlank()) {
         // The fixed catalog is checked first; the generated list for this seed is scanned only
         // when it has no match.
         return UniqueIslandCatalog.byId(islandId)
            .or(() -> OnePieceGeography.allClaimIslands(level.m_7328_()).stream().filter(island -> islandId.equals(island.id())).findFirst())
            .orElse(null);
      } else {
         return null;
      }
   }

   private String maskedIslandId(String islandId) {
      if (islandId != null && !islandId.isBlank()) {
         String lower = islandId.toLowerCase(Locale.ROOT);
         // Maps an id prefix to a generic sea name, e.g. "east_blue_12" gives "East Blue Island";
         // any other prefix gives "Unknown Island".
         if (lower.startsWith("north_blue_")) {
            return "North Blue Island";
         } else if (lower.startsWith("south_blue_")) {
            return "South Blue Island";
         } else if (lower.startsWith("east_blue_")) {
            return "East Blue Island";
         } else if (lower.startsWith("west_blue_")) {
            return "West Blue Island";
         } else {
            return lower.startsWith("grand_line_") ? "Grand Line Island" : "Unknown Island";
         }
      } else {
         return "Unknown Island";
      }
   }

   private void showTerritoryMessage(ServerPlayer player, String custom, String fallbackPt, String fallbackEn, IslandDefinition island, IslandClaim claim) {
      // A non-blank custom message from the claim owner wins over the built-in bilingual fallback.
      if (custom != null && !custom.isBlank()) {
         player.m_5661_(Component.m_237113_(this.renderTerritoryMessage(custom, island, claim)), true);
      } else {
         player.m_5661_(OmpMessages.component(player, fallbackPt, fallbackEn), true);
      }
   }

   private String renderTerritoryMessage(String message, IslandDefinition island, IslandClaim claim) {
      String islandName = island == null ? "" : island.displayName();
      String owner = claim == null ? "" : claim.ownerLabel();
      // Fills in the <island> and <owner> placeholders, using empty strings for a missing island
      // or claim; e.g. "Welcome to <island>" becomes "Welcome to " plus the island name.
      return message.replace("<island>", islandName).replace("<owner>", owner);
   }

   private String sizeLabel(IslandDefinition island) {
      // Every size constant has a label, so the switch expression needs no default branch.
      return switch (island.size()) {
         case TINY -> "muito pequena";
         case SMALL -> "pequena";
         case MEDIUM -> "media";
         case LARGE -> "grande";
         case HUGE -> "enorme";
      };
   }

   private String ownerLabel(ServerLevel level, IslandDefinition island) {
      if (!island.claimable()) {
         return "sem claim";
      } else if (this.claimEvents == null) {
         return "sem dono";
      } else {
         IslandClaim claim = IslandClaimsData.get(level).get(island.id());
         return claim != null && claim.hasOwner() ? claim.ownerLabel() : "sem dono";
      }
   }

   private String englishIsland(String name) {
      // Translates only the "Ilha " prefix, e.g. "Ilha X" gives "Island X"; other names and null
      // are returned unchanged.
      return name != null && name.startsWith("Ilha ") ? "Island " + name.substring("Ilha ".length()) : name;
   }

   private String englishOwner(String label) {
      // A null, blank or "sem dono" label (in any case) becomes "Unclaimed". "Tripulacao " and
      // "Jogador " prefixes become "Crew " and "Player ".
      if (label != null && !label.isBlank() && !"sem dono".equalsIgnoreCase(label)) {
         if (label.startsWith("Tripulacao ")) {
            return "Crew " + label.substring("Tripulacao ".length());
         } else {
            return label.startsWith("Jogador ") ? "Player " + label.substring("Jogador ".length()) : label;
         }
      } else {
         return "Unclaimed";
      }
   }

   private BlockPos safeSpawnInLevel(ServerLevel level, IslandDefinition island) {
      BlockPos base = OnePieceGeography.safeSpawnFor(level.m_7328_(), island);
      // Finds the surface at the island's spawn column from the MOTION_BLOCKING_NO_LEAVES
      // heightmap.
      BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(base.m_123341_(), 0, base.m_123343_()));
      // If the surface is at y 63 or below, the generated position is kept; otherwise the spawn
      // goes one block above the surface, e.g. a surface at 70 gives y 71.
      return surface.m_123342_() <= 63 ? base : surface.m_7494_();
   }

   private boolean serverCompetition() {
      return this.claimEvents != null && OmpFeatureGates.serverCompetition();
   }

   /**
    * nextTick is the game time for the next resync, and attempt counts the resyncs already run.
    */
   private record CharacterResync(long nextTick, int attempt) {
   }
}
