/*
 * Keeps each devil fruit to a single owner on the server by tying Forge player and server events
 * to persistent UniqueFruitData locks, kept in step with the native OneFruitWorldData entries.
 * When OmpFeatureGates.mmnmServerRules() is on, the pre-eat handler cancels a second fruit or a
 * fruit locked by another active owner. The post-eat handler records the lock and broadcasts it.
 * Login, the periodic tick and player scans import native entries, collapse duplicate locks and
 * release locks of owners offline for 7 days. Deaths spend fruit lives, and a short in-memory
 * window lets a dying owner get the fruit back. When the gate is off, a lighter path stores the
 * fruit in player NBT at death and reapplies it on respawn, login or tick.
 */
package br.com.zalrerix.ompworld.fruit;

import br.com.zalrerix.ompworld.OmpDiscordAnnouncements;
import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.claim.IslandAccess;

import com.mojang.authlib.GameProfile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.TickEvent.Phase;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.pixelatedw.mineminenomi.abilities.CommandAbility;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry.Status;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.events.onefruit.EatDevilFruitEvent;
import xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

/**
 * The two maps and the tick counter live only in memory. After a restart, only the persistent
 * UniqueFruitData locks, revocation marks and the NBT keys below still carry state.
 */
public final class UniqueFruitEvents {
   /**
    * NBT key in the player's persistent data holding the fruit id seen at death; it is used only
    * while the rules gate is off.
    */
   private static final String UNLIMITED_FRUIT = "ompworld_unlimited_death_fruit";
   /**
    * NBT key holding a deadline in level time, not milliseconds. restoreUnlimitedWithoutRules
    * compares it against the level's time value.
    */
   private static final String UNLIMITED_UNTIL = "ompworld_unlimited_death_until";
   /**
    * 604800000 ms is 7 days, matching the inactivity broadcast text; isExpired applies it only to
    * owners who are offline.
    */
   private static final long INACTIVITY_MS = 604800000L;
   /**
    * Counted in END-phase server ticks; every 1200th one runs the import, duplicate and expiry
    * pass.
    */
   private static final int CLEANUP_INTERVAL_TICKS = 1200;
   /**
    * Player scans run when the player's tick counter is a multiple of 100, so different players
    * are scanned on different ticks.
    */
   private static final int PLAYER_FRUIT_SCAN_TICKS = 100;
   /**
    * 600000 ms is 10 minutes: the time after a death during which restoreOwnedFruitIfMissing gives
    * the fruit back even if native data no longer marks it in use.
    */
   private static final long DEATH_RESTORE_GRACE_MS = 600000L;
   /**
    * The fruit last accepted for each player; onPlayerTick compares it with the live capability to
    * tell an unchanged fruit from a new one.
    */
   private final Map<UUID, ResourceLocation> lastObservedFruitByPlayer = new HashMap<>();
   /**
    * One pending restore per player, written at a non-final death and consumed or dropped by the
    * restore and observe paths.
    */
   private final Map<UUID, PendingDeathRestore> pendingDeathRestores = new HashMap<>();
   /**
    * Only reset on server stop or after reaching CLEANUP_INTERVAL_TICKS.
    */
   private int cleanupTicks;

   @SubscribeEvent
   public void onServerStopped(ServerStoppedEvent event) {
      // Clearing in-memory state here means a later server start never sees observations or death
      // windows from the previous run.
      this.lastObservedFruitByPlayer.clear();
      this.pendingDeathRestores.clear();
      this.cleanupTicks = 0;
   }

   @SubscribeEvent
   public void onServerStarted(ServerStartedEvent event) {
      // Steps run in the order import, duplicate cleanup, expiry, so locks created from native
      // data are deduplicated before any of them is checked for inactivity.
      if (OmpFeatureGates.mmnmServerRules()) {
         ServerLevel level = event.getServer().m_129783_();
         UniqueFruitData data = UniqueFruitData.get(level);
         this.importFromMineMineNoMi(event.getServer(), level, data);
         this.cleanupDuplicateOwnerLocks(event.getServer(), data);
         this.cleanupExpired(event.getServer(), level, data);
      }
   }

   @SubscribeEvent
   public void onServerTick(TickEvent.ServerTickEvent event) {
      if (OmpFeatureGates.mmnmServerRules()) {
         if (event.phase == Phase.END) {
            // Counts only END-phase ticks while the gate is on. For example, the 1200th such tick
            // resets the counter to 0 and runs the full pass once.
            this.cleanupTicks++;
            if (this.cleanupTicks >= CLEANUP_INTERVAL_TICKS) {
               this.cleanupTicks = 0;
               ServerLevel level = event.getServer().m_129783_();
               UniqueFruitData data = UniqueFruitData.get(level);
               this.importFromMineMineNoMi(event.getServer(), level, data);
               this.cleanupDuplicateOwnerLocks(event.getServer(), data);
               this.cleanupExpired(event.getServer(), level, data);
            }
         }
      }
   }

   @SubscribeEvent
   public void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (!OmpFeatureGates.mmnmServerRules()) {
         // With the gate off, only the NBT-based restore runs, once every 20 player ticks.
         if (event.phase == Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
            this.restoreUnlimitedWithoutRules(player);
         }
      } else if (event.phase == Phase.END && !event.player.m_9236_().f_46443_) {
         if (event.player instanceof ServerPlayer player && player.f_19797_ % PLAYER_FRUIT_SCAN_TICKS == 0) {
            // The capability is the source of truth; UniqueFruitData is read from the player's own
            // level.
            ResourceLocation current = this.currentFruit(player).orElse(null);
            UniqueFruitData data = UniqueFruitData.get(player.m_284548_());
            ResourceLocation previous = this.lastObservedFruitByPlayer.get(player.m_20148_());
            // No fruit held: try to restore one from the owner's lock, and forget the observation
            // only if nothing was restored.
            if (current == null) {
               if (!this.restoreOwnedFruitIfMissing(player, data)) {
                  this.lastObservedFruitByPlayer.remove(player.m_20148_());
               }
            } else if (current.equals(previous)) {
               data.updateOwnerSeen(player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
               this.releaseOtherFruitsForOwner(player, data, current, "OMP superseded by current fruit");
            } else {
               this.observeCurrentFruit(player, true);
            }
         }
      }
   }

   /**
    * HIGHEST priority so the cancellation decision runs before other listeners of the pre-eat
    * event.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onEatFruitPre(EatDevilFruitEvent.Pre event) {
      if (OmpFeatureGates.mmnmServerRules()) {
         if (event.getEntity() instanceof ServerPlayer player) {
            AkumaNoMiItem fruit = this.fruitItem(event.getItem()).orElse(null);
            if (fruit != null) {
               ResourceLocation fruitId = fruit.getRegistryKey();
               // Fruits infused into a weapon stay reserved and can never be eaten while that
               // reservation holds.
               if (InfusionCompatibility.isReserved(fruitId)) {
                  event.setCanceled(true);
                  player.m_213846_(
                     OmpMessages.component(
                        player, "Esta fruta esta infundida em uma arma e continua reservada.", "This fruit is infused into a weapon and remains reserved."
                     )
                  );
               } else {
                  ServerLevel level = player.m_284548_();
                  UniqueFruitData data = UniqueFruitData.get(level);
                  // Locks are refreshed from native data and deduplicated first, so the checks
                  // below see the current picture.
                  this.importFromMineMineNoMi(player.f_8924_, level, data);
                  this.cleanupDuplicateOwnerLocks(player.f_8924_, data);
                  ResourceLocation current = this.currentFruit(player).orElse(null);
                  // Eating a different fruit while holding one is blocked. The held fruit is
                  // re-recorded and re-marked IN_USE so both stores agree on it before cancelling.
                  if (current != null && !current.equals(fruitId)) {
                     data.record(current, player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
                     OneFruitWorldData.get().updateOneFruit(current, player.m_20148_(), Status.IN_USE, "OMP blocked second fruit consume");
                     event.setCanceled(true);
                     player.m_213846_(
                        OmpMessages.component(
                           player,
                           "Voce ja tem a "
                              + this.fruitName(current)
                              + ". Remova sua fruta antes de comer a "
                              + this.fruitName(fruitId)
                              + ".",
                           "You already have " + this.fruitName(current) + ". Remove your fruit before eating " + this.fruitName(fruitId) + "."
                        )
                     );
                  } else {
                     // Eating the same fruit already held falls through to here as well; a lock
                     // owned by the eater leads to no action.
                     UniqueFruitData.FruitLock lock = data.lock(fruitId).orElse(null);
                     // A lock owned by someone else may be dropped first if that owner is online
                     // but no longer actually holds this fruit.
                     if (lock != null && !lock.owner().equals(player.m_20148_())) {
                        if (this.releaseIfStaleOnlineLock(player.f_8924_, data, lock)) {
                           lock = null;
                        }
                     }

                     // With no OMP lock, any leftover non-LOST native entry is cleared, so only
                     // OMP locks decide whether the fruit is taken.
                     if (lock == null) {
                        this.releaseNativeReservationIfUnconsumed(player, fruitId);
                     } else if (!lock.owner().equals(player.m_20148_())) {
                        // An offline owner past the inactivity limit loses the lock and the eat
                        // goes ahead; otherwise the eat is cancelled and the owner is named.
                        if (this.isExpired(player.f_8924_, lock, System.currentTimeMillis())) {
                           this.releaseForInactivity(player.f_8924_, level, data, lock);
                        } else {
                           event.setCanceled(true);
                           player.m_213846_(
                              OmpMessages.component(
                                 player,
                                 "A "
                                    + this.fruitName(fruitId)
                                    + " ja tem usuario ativo: "
                                    + lock.ownerName()
                                    + ". Voce nao esta com essa fruta; ela esta reservada para esse jogador.",
                                 this.fruitName(fruitId)
                                    + " already has an active user: "
                                    + lock.ownerName()
                                    + ". You do not have this fruit; it is reserved for that player."
                              )
                           );
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * LOWEST priority, and the fruit is read back from the capability rather than the eaten item,
    * so this reflects what the player really ended up with.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onEatFruitPost(EatDevilFruitEvent.Post event) {
      if (OmpFeatureGates.mmnmServerRules()) {
         if (event.getEntity() instanceof ServerPlayer player) {
            ResourceLocation fruitId = this.currentFruit(player).orElse(null);
            if (fruitId != null) {
               long now = System.currentTimeMillis();
               UniqueFruitData data = UniqueFruitData.get(player.m_284548_());
               // Other locks are released before recording, so the owner is left with exactly this
               // one lock.
               this.releaseOtherFruitsForOwner(player, data, fruitId, "OMP superseded by new fruit");
               data.record(fruitId, player.m_20148_(), player.m_36316_().getName(), now);
               this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
               OneFruitWorldData.get().updateOneFruit(fruitId, player.m_20148_(), Status.IN_USE, "OMP unique fruit consume");
               this.broadcastFruitConsumed(player.f_8924_, player.m_36316_().getName(), fruitId);
            }
         }
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onLivingDeath(LivingDeathEvent event) {
      if (!OmpFeatureGates.mmnmServerRules()) {
         // Gate off: the fruit is remembered only in One Piece worlds where fruit lives are
         // disabled.
         if (event.getEntity() instanceof ServerPlayer player
            && IslandAccess.isOnePieceWorld(player.m_284548_())
            && !WorldGameplaySettings.fruitLivesEnabled(player.m_284548_())) {
            this.currentFruit(player)
               .ifPresent(
                  fruit -> {
                     player.getPersistentData().m_128359_(UNLIMITED_FRUIT, fruit.toString());
                     // The deadline is the level's current time value plus 12000, checked later by
                     // restoreUnlimitedWithoutRules.
                     player.getPersistentData().m_128356_(UNLIMITED_UNTIL, player.m_284548_().m_46467_() + 12000L);
                  }
               );
         }
      } else if (event.getEntity() instanceof ServerPlayer player && !player.m_9236_().f_46443_) {
         ResourceLocation fruitId = this.currentFruit(player).orElse(null);
         if (fruitId != null) {
            this.releaseForDeath(player, fruitId);
         }
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onPlayerClone(PlayerEvent.Clone event) {
      if (!OmpFeatureGates.mmnmServerRules()) {
         if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            // Both NBT keys are copied from the pre-death entity onto the respawned one, so the
            // restore window survives the clone.
            player.getPersistentData()
               .m_128359_(UNLIMITED_FRUIT, event.getOriginal().getPersistentData().m_128461_(UNLIMITED_FRUIT));
            player.getPersistentData()
               .m_128356_(UNLIMITED_UNTIL, event.getOriginal().getPersistentData().m_128454_(UNLIMITED_UNTIL));
         }
      } else if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
         // After a death clone, the new entity is checked against the locks without announcing
         // anything.
         this.enforcePlayerFruit(player);
      }
   }

   @SubscribeEvent
   public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (!OmpFeatureGates.mmnmServerRules()) {
         if (event.getEntity() instanceof ServerPlayer player) {
            this.restoreUnlimitedWithoutRules(player);
         }
      } else if (event.getEntity() instanceof ServerPlayer player) {
         this.enforcePlayerFruit(player);
      }
   }

   @SubscribeEvent
   public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (!OmpFeatureGates.mmnmServerRules()) {
         if (event.getEntity() instanceof ServerPlayer player) {
            this.restoreUnlimitedWithoutRules(player);
         }
      } else if (event.getEntity() instanceof ServerPlayer player) {
         // Login refreshes native imports and duplicates, then stamps last-seen before observing,
         // so the player's own lock counts as fresh.
         ServerLevel level = player.m_284548_();
         UniqueFruitData data = UniqueFruitData.get(level);
         this.importFromMineMineNoMi(player.f_8924_, level, data);
         this.cleanupDuplicateOwnerLocks(player.f_8924_, data);
         data.updateOwnerSeen(player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
         // Observing with announceNewFruit false means a fruit first noticed at login is locked
         // silently.
         this.observeCurrentFruit(player, false);
      }
   }

   @SubscribeEvent
   public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (OmpFeatureGates.mmnmServerRules()) {
         if (event.getEntity() instanceof ServerPlayer player) {
            // The logout time becomes the last-seen stamp from which the 7-day inactivity period
            // is measured.
            UniqueFruitData.get(player.m_284548_()).updateOwnerSeen(player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
            // Dropping the observation makes the first scan after the next login go through the
            // full observe path.
            this.lastObservedFruitByPlayer.remove(player.m_20148_());
         }
      }
   }

   // Gives back the fruit held at death while the short post-death window stored in persistent data is still open.
   private void restoreUnlimitedWithoutRules(ServerPlayer player) {
      if (player.m_6084_() && IslandAccess.isOnePieceWorld(player.m_284548_())) {
         CompoundTag tag = player.getPersistentData();
         if (tag.m_128441_(UNLIMITED_FRUIT)) {
            ResourceLocation fruitId = ResourceLocation.m_135820_(tag.m_128461_(UNLIMITED_FRUIT));
            // The stored entry is discarded when its id does not parse, when fruit lives have
            // since been enabled, or when the level time has reached the deadline.
            if (fruitId == null
               || WorldGameplaySettings.fruitLivesEnabled(player.m_284548_())
               || tag.m_128454_(UNLIMITED_UNTIL) <= player.m_284548_().m_46467_()) {
               tag.m_128473_(UNLIMITED_FRUIT);
               tag.m_128473_(UNLIMITED_UNTIL);
            } else {
               ResourceLocation current = this.currentFruit(player).orElse(null);
               // The player already holds another fruit, so the remembered one is abandoned.
               if (current != null && !current.equals(fruitId)) {
                  tag.m_128473_(UNLIMITED_FRUIT);
                  tag.m_128473_(UNLIMITED_UNTIL);
               } else {
                  // The fruit is only set when the player has none; abilities are unlocked and the
                  // capability is synced to the client.
                  if (current == null && ForgeRegistries.ITEMS.getValue(fruitId) instanceof AkumaNoMiItem fruit) {
                     DevilFruitCapability.get(player).ifPresent(data -> {
                        data.setDevilFruit(fruit);
                        this.unlockFruitAbilities(player, fruit);
                        ModNetwork.sendTo(new SSyncDevilFruitPacket(player, data), player);
                     });
                  }

                  // The deadline is cut to at most 40 ticks ahead. Example: a death at time T
                  // stores T+12000, and a restore at T+100 sets min(T+12000, T+140) = T+140, so
                  // the keys are cleared on the first check at or after T+140.
                  tag.m_128356_(UNLIMITED_UNTIL, Math.min(tag.m_128454_(UNLIMITED_UNTIL), player.m_284548_().m_46467_() + 40L));
               }
            }
         }
      }
   }

   /**
    * Copies native IN_USE ownership into OMP locks. The first import overwrites every such fruit;
    * later imports only fill fruits with no OMP lock, so existing locks and their lives are kept.
    */
   private void importFromMineMineNoMi(MinecraftServer server, ServerLevel level, UniqueFruitData data) {
      boolean firstImport = data.needsMineMineNoMiImport();
      long now = System.currentTimeMillis();

      for (OneFruitEntry entry : OneFruitWorldData.get().getOneFruitEntries()) {
         // Infused fruits must not hold any OMP lock, whoever owns them.
         if (InfusionCompatibility.isReserved(entry.getKey())) {
            data.releaseAny(entry.getKey());
         } else if (entry.getStatus() == Status.IN_USE
            && !entry.getOwner().isEmpty()
            && (firstImport || !data.lock(entry.getKey()).isPresent())) {
            UUID owner = entry.getOwner().get();
            Date lastUpdate = entry.getLastUpdate();
            // The native last-update time becomes the acquire time, falling back to now when it is
            // missing.
            long acquiredAt = lastUpdate == null ? now : lastUpdate.getTime();
            data.record(entry.getKey(), owner, this.ownerName(server, owner, null), acquiredAt, now);
         }
      }

      // The import-done flag is only set after the full pass, so a first import that fails midway
      // is repeated in full.
      if (firstImport) {
         data.markMineMineNoMiImported();
      }
   }

   /**
    * Used after death clones and respawns; it is the same as observing without an announcement.
    */
   private void enforcePlayerFruit(ServerPlayer player) {
      this.observeCurrentFruit(player, false);
   }

   /**
    * Reconciles the fruit a player actually holds with the locks. The holder keeps it if the fruit
    * is unlocked, locked to them, or locked to an expired offline owner. It is stripped if the
    * fruit was revoked from them or belongs to an active other owner.
    */
   private void observeCurrentFruit(ServerPlayer player, boolean announceNewFruit) {
      UniqueFruitData data = UniqueFruitData.get(player.m_284548_());
      ResourceLocation fruitId = this.currentFruit(player).orElse(null);
      if (fruitId == null) {
         // No fruit and nothing restored: revocation marks for this player are cleared along with
         // the observation.
         if (!this.restoreOwnedFruitIfMissing(player, data)) {
            data.clearRevoked(player.m_20148_());
            this.lastObservedFruitByPlayer.remove(player.m_20148_());
         }
      } else {
         this.releaseOtherFruitsForOwner(player, data, fruitId, "OMP superseded by current fruit");
         // A pending death restore for some other fruit no longer applies once a different fruit
         // is held.
         this.clearPendingDeathRestoreIfDifferent(player, fruitId);
         // A revoked fruit is one this player already lost for good, for example at the final
         // life, so holding it again means it is taken away.
         if (data.isRevoked(player.m_20148_(), fruitId)) {
            this.removeFruitFromPlayer(
               player,
               fruitId,
               data,
               "Sua fruta " + this.fruitName(fruitId) + " foi removida porque ja foi liberada.",
               "Your " + this.fruitName(fruitId) + " was removed because it has already been released."
            );
            this.lastObservedFruitByPlayer.remove(player.m_20148_());
         } else {
            UniqueFruitData.FruitLock lock = data.lock(fruitId).orElse(null);
            if (lock == null) {
               // The fruit is unlocked: the player claims it, and native data is marked IN_USE to
               // match.
               data.record(fruitId, player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
               OneFruitWorldData.get().updateOneFruit(fruitId, player.m_20148_(), Status.IN_USE, "OMP observed player login");
               this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
               if (announceNewFruit) {
                  this.broadcastFruitConsumed(player.f_8924_, player.m_36316_().getName(), fruitId);
               }
            } else if (lock.owner().equals(player.m_20148_())) {
               data.updateOwnerSeen(player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
               this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
               this.clearPendingDeathRestoreIfDifferent(player, fruitId);
            } else if (this.isExpired(player.f_8924_, lock, System.currentTimeMillis())) {
               this.releaseForInactivity(player.f_8924_, player.m_284548_(), data, lock);
               data.record(fruitId, player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
               OneFruitWorldData.get().updateOneFruit(fruitId, player.m_20148_(), Status.IN_USE, "OMP observed player after inactivity release");
               this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
               if (announceNewFruit) {
                  this.broadcastFruitConsumed(player.f_8924_, player.m_36316_().getName(), fruitId);
               }
            } else {
               this.removeFruitFromPlayer(
                  player,
                  fruitId,
                  data,
                  "Sua fruta " + this.fruitName(fruitId) + " foi removida porque pertence a " + lock.ownerName() + ".",
                  "Your " + this.fruitName(fruitId) + " was removed because it belongs to " + lock.ownerName() + "."
               );
               this.lastObservedFruitByPlayer.remove(player.m_20148_());
               this.pendingDeathRestores.remove(player.m_20148_());
            }
         }
      }
   }

   /**
    * Releases every lock whose owner is offline and past the inactivity limit, measured against
    * one timestamp taken for the whole pass.
    */
   private void cleanupExpired(MinecraftServer server, ServerLevel level, UniqueFruitData data) {
      long now = System.currentTimeMillis();

      for (UniqueFruitData.FruitLock lock : data.locks()) {
         if (this.isExpired(server, lock, now)) {
            this.releaseForInactivity(server, level, data, lock);
         }
      }
   }

   /**
    * Builds a snapshot of the fruits that online players really hold and lets
    * keepOnlyOneLockPerOwner prune the others. Each lock it returns is marked lost in native data
    * and logged.
    */
   private void cleanupDuplicateOwnerLocks(MinecraftServer server, UniqueFruitData data) {
      Map<UUID, ResourceLocation> currentFruits = new HashMap<>();

      for (ServerPlayer player : server.m_6846_().m_11314_()) {
         this.currentFruit(player).ifPresent(fruit -> currentFruits.put(player.m_20148_(), fruit));
      }

      for (UniqueFruitData.FruitLock removed : data.keepOnlyOneLockPerOwner(currentFruits)) {
         ResourceLocation removedFruit = new ResourceLocation(removed.fruitId());
         OneFruitWorldData.get().lostOneFruit(removedFruit, null, "OMP duplicate owner lock cleanup");
         OmpWorld.LOGGER
            .info("[Frutas] Liberada fruta antiga duplicada {} de {}.", this.fruitName(removedFruit), this.ownerName(server, removed.owner(), removed.ownerName()));
      }
   }

   /**
    * Returns true only when the lock no longer stands and the caller may treat the fruit as free.
    * An offline owner always yields false, since inactivity is handled elsewhere.
    */
   private boolean releaseIfStaleOnlineLock(MinecraftServer server, UniqueFruitData data, UniqueFruitData.FruitLock lock) {
      ServerPlayer owner = server.m_6846_().m_11259_(lock.owner());
      if (owner == null) {
         return false;
      } else {
         ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
         ResourceLocation current = this.currentFruit(owner).orElse(null);
         if (current == null) {
            // The owner holds nothing: if a restore gave the fruit back, the lock stands;
            // otherwise true only when the restore attempt itself released the lock.
            return !this.restoreOwnedFruitIfMissing(owner, data) ? data.lock(fruitId).isEmpty() : false;
         } else if (current.equals(fruitId)) {
            return false;
         } else if (!data.release(fruitId, lock.owner())) {
            return false;
         } else {
            OneFruitWorldData.get().lostOneFruit(fruitId, null, "OMP stale online fruit lock");
            OmpWorld.LOGGER
               .info(
                  "[Frutas] Liberada fruta stale {} de {}; fruta atual detectada: {}.",
                  this.fruitName(fruitId), owner.m_36316_().getName(), this.fruitName(current)
               );
            return true;
         }
      }
   }

   /**
    * Marks a native entry lost when no OMP lock exists for the fruit, keeping the previous status
    * only for the log line; infused fruits are left untouched.
    */
   private void releaseNativeReservationIfUnconsumed(ServerPlayer player, ResourceLocation fruitId) {
      if (!InfusionCompatibility.isReserved(fruitId)) {
         OneFruitEntry entry = OneFruitWorldData.get().getOneFruitEntry(fruitId);
         if (entry != null && entry.getStatus() != Status.LOST) {
            Status previousStatus = entry.getStatus();
            OneFruitWorldData.get().lostOneFruit(fruitId, null, "OMP unconsumed fruit reservation ignored before consume");
            OmpWorld.LOGGER
               .info(
                  "[Frutas] Reserva nativa {} da {} liberada antes de {} comer; sem lock OMP ativo.",
                  previousStatus, this.fruitName(fruitId), player.m_36316_().getName()
               );
         }
      }
   }

   /**
    * Returns true only when a fruit was actually put back on the player. It uses the owner's
    * newest lock and needs at least one life left; otherwise any pending death restore is dropped.
    */
   private boolean restoreOwnedFruitIfMissing(ServerPlayer player, UniqueFruitData data) {
      UniqueFruitData.FruitLock lock = data.newestLockForOwner(player.m_20148_()).orElse(null);
      if (lock != null && lock.livesRemaining() > 0) {
         ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
         if (InfusionCompatibility.isReserved(fruitId)) {
            data.releaseAny(fruitId);
            return false;
         } else {
            // Native data is checked for an IN_USE entry of this fruit owned by this player, and
            // the pending window for a recent death is checked too.
            boolean oneFruitDataStillOwns = this.isOneFruitWorldDataInUse(fruitId, player.m_20148_());
            boolean shouldRestoreAfterDeath = this.shouldRestoreAfterDeath(player, fruitId);
            // If neither holds, the fruit is taken to have been removed on purpose, so the lock is
            // released rather than the fruit restored.
            if (!oneFruitDataStillOwns && !shouldRestoreAfterDeath) {
               data.release(fruitId, player.m_20148_());
               OneFruitWorldData.get().lostOneFruit(fruitId, player, "OMP respected explicit fruit removal");
               this.lastObservedFruitByPlayer.remove(player.m_20148_());
               this.pendingDeathRestores.remove(player.m_20148_());
               OmpWorld.LOGGER
                  .info(
                     "[Frutas] Liberado lock stale da {} de {}; Mine Mine no Mi nao marca como em uso.",
                     this.fruitName(fruitId),
                     player.m_36316_().getName()
                  );
               return false;
            } else {
               Item item = ForgeRegistries.ITEMS.getValue(fruitId);
               if (item instanceof AkumaNoMiItem fruit) {
                  IDevilFruit devilFruit = DevilFruitCapability.get(player).orElse(null);
                  // Without a capability nothing changes, and the lock is kept for a later try.
                  if (devilFruit == null) {
                     return false;
                  } else {
                     this.releaseOtherFruitsForOwner(player, data, fruitId, "OMP superseded by restored fruit");
                     devilFruit.setDevilFruit(fruit);
                     // Re-recording with the lock's original acquire time keeps the fruit's age
                     // while refreshing last-seen.
                     data.record(fruitId, player.m_20148_(), player.m_36316_().getName(), lock.acquiredAtMillis(), System.currentTimeMillis());
                     this.unlockFruitAbilities(player, fruit);
                     OneFruitWorldData.get()
                        .updateOneFruit(
                           fruitId,
                           player.m_20148_(),
                           Status.IN_USE,
                           shouldRestoreAfterDeath ? "OMP restored player fruit after death life loss" : "OMP restored missing player fruit"
                        );
                     this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
                     // A successful restore uses up the pending death window.
                     this.pendingDeathRestores.remove(player.m_20148_());
                     ModNetwork.sendTo(new SSyncDevilFruitPacket(player, devilFruit), player);
                     player.m_213846_(
                        OmpMessages.component(
                           player,
                           "Sua fruta "
                              + this.fruitName(fruitId)
                              + " foi restaurada. Vidas restantes: "
                              + lock.livesRemaining()
                              + "/"
                              + UniqueFruitData.DEFAULT_FRUIT_LIVES
                              + ".",
                           "Your " + this.fruitName(fruitId) + " was restored. Remaining lives: " + lock.livesRemaining() + "/" + UniqueFruitData.DEFAULT_FRUIT_LIVES + "."
                        )
                     );
                     OmpWorld.LOGGER.info("[Frutas] Restaurada {} para {} a partir do lock persistente.", this.fruitName(fruitId), player.m_36316_().getName());
                     return true;
                  }
               } else {
                  // The lock is kept even though its item cannot be resolved.
                  OmpWorld.LOGGER.warn("Could not restore missing devil fruit {}; item is not registered.", fruitId);
                  return false;
               }
            }
         }
      } else {
         this.pendingDeathRestores.remove(player.m_20148_());
         return false;
      }
   }

   /**
    * Linear scan over native entries; true only for an IN_USE entry with this key whose owner
    * equals the given UUID.
    */
   private boolean isOneFruitWorldDataInUse(ResourceLocation fruitId, UUID owner) {
      for (OneFruitEntry entry : OneFruitWorldData.get().getOneFruitEntries()) {
         if (entry.getStatus() == Status.IN_USE && entry.getKey().equals(fruitId) && entry.getOwner().filter(owner::equals).isPresent()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Unlocks each registry ability of the fruit that is neither banned nor already unlocked. Two
    * specific fruits also get CommandAbility, and the ability data is synced once at the end.
    */
   private void unlockFruitAbilities(ServerPlayer player, AkumaNoMiItem fruit) {
      AbilityCapability.get(player).ifPresent(abilityData -> {
         for (RegistryObject<? extends AbilityCore<?>> ability : fruit.getRegistryAbilities()) {
            AbilityCore<?> core = ability.get();
            if (!AbilityHelper.verifyIfAbilityIsBanned(core) && !abilityData.hasUnlockedAbility(core)) {
               AbilityHelper.checkAndUnlockAbility(player, core);
            }
         }

         if (fruit == ModFruits.KAGE_KAGE_NO_MI.get() || fruit == ModFruits.ITO_ITO_NO_MI.get()) {
            if (!abilityData.hasUnlockedAbility(CommandAbility.INSTANCE.get())) {
               AbilityHelper.checkAndUnlockAbility(player, CommandAbility.INSTANCE.get());
            }
         }

         ModNetwork.sendTo(new SSyncAbilityDataPacket(player, abilityData), player);
      });
   }

   /**
    * Releases every lock this owner has except keepFruit. Each released lock is marked lost
    * natively with the given reason and logged.
    */
   private void releaseOtherFruitsForOwner(ServerPlayer player, UniqueFruitData data, ResourceLocation keepFruit, String reason) {
      for (UniqueFruitData.FruitLock removed : data.releaseOtherLocks(player.m_20148_(), keepFruit)) {
         ResourceLocation removedFruit = new ResourceLocation(removed.fruitId());
         OneFruitWorldData.get().lostOneFruit(removedFruit, null, reason);
         OmpWorld.LOGGER
            .info("[Frutas] Liberada fruta antiga {} de {} ao manter {}.", this.fruitName(removedFruit), player.m_36316_().getName(), this.fruitName(keepFruit));
      }
   }

   /**
    * An online owner never expires, and neither does a lock with no last-seen stamp (0 or less).
    * Example: a lock last seen exactly 604800000 ms before now is expired.
    */
   private boolean isExpired(MinecraftServer server, UniqueFruitData.FruitLock lock, long nowMillis) {
      if (server.m_6846_().m_11259_(lock.owner()) != null) {
         return false;
      } else {
         return lock.lastSeenMillis() > 0L && nowMillis - lock.lastSeenMillis() >= INACTIVITY_MS;
      }
   }

   private void releaseForInactivity(MinecraftServer server, ServerLevel level, UniqueFruitData data, UniqueFruitData.FruitLock lock) {
      ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
      // Broadcasting only when the release removed a lock prevents a second announcement for a
      // lock already released elsewhere.
      if (data.release(fruitId, lock.owner())) {
         OneFruitWorldData.get().lostOneFruit(fruitId, null, "OMP inactivity");
         String owner = this.ownerName(server, lock.owner(), lock.ownerName());
         this.broadcast(
            server,
            "[Frutas] "
               + this.fruitName(fruitId)
               + " foi liberada: "
               + owner
               + " ficou offline por 7 dias. Agora pode ser comida por outro jogador.",
            "[Fruits] " + this.fruitName(fruitId) + " was released: " + owner + " was offline for 7 days. Another player can eat it now."
         );
      }
   }

   /**
    * Spends one fruit life at death. A fruit locked to someone else is stripped; otherwise a
    * missing lock is created first, then lives are kept, decremented, or ended.
    */
   private void releaseForDeath(ServerPlayer player, ResourceLocation fruitId) {
      UniqueFruitData data = UniqueFruitData.get(player.m_284548_());
      UniqueFruitData.FruitLock lock = data.lock(fruitId).orElse(null);
      if (lock != null && !lock.owner().equals(player.m_20148_())) {
         this.removeFruitFromPlayer(
            player,
            fruitId,
            data,
            "Sua fruta " + this.fruitName(fruitId) + " foi removida porque pertence a " + lock.ownerName() + ".",
            "Your " + this.fruitName(fruitId) + " was removed because it belongs to " + lock.ownerName() + "."
         );
      } else {
         if (lock == null) {
            lock = data.record(fruitId, player.m_20148_(), player.m_36316_().getName(), System.currentTimeMillis());
         }

         // With fruit lives disabled, the lock is kept as is and a 10-minute restore window is
         // opened.
         if (!WorldGameplaySettings.fruitLivesEnabled(player.m_284548_())) {
            this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
            this.pendingDeathRestores.put(player.m_20148_(), new PendingDeathRestore(fruitId, System.currentTimeMillis() + DEATH_RESTORE_GRACE_MS));
            OneFruitWorldData.get().updateOneFruit(fruitId, player.m_20148_(), Status.IN_USE, "OMP unlimited fruit lives");
         } else if (lock.livesRemaining() > 1) {
            int remaining = lock.livesRemaining() - 1;
            data.updateLives(fruitId, player.m_20148_(), remaining);
            this.lastObservedFruitByPlayer.put(player.m_20148_(), fruitId);
            this.pendingDeathRestores.put(player.m_20148_(), new PendingDeathRestore(fruitId, System.currentTimeMillis() + DEATH_RESTORE_GRACE_MS));
            OneFruitWorldData.get().updateOneFruit(fruitId, player.m_20148_(), Status.IN_USE, "OMP fruit life lost");
            this.broadcast(
               player.f_8924_,
               "[Frutas] "
                  + player.m_36316_().getName()
                  + " perdeu uma vida da "
                  + this.fruitName(fruitId)
                  + ". Vidas restantes: "
                  + remaining
                  + "/"
                  + UniqueFruitData.DEFAULT_FRUIT_LIVES
                  + ".",
               "[Fruits] "
                  + player.m_36316_().getName()
                  + " lost one life from "
                  + this.fruitName(fruitId)
                  + ". Remaining lives: "
                  + remaining
                  + "/"
                  + UniqueFruitData.DEFAULT_FRUIT_LIVES
                  + "."
            );
         } else {
            // On the final life the lock is released and the fruit is marked lost natively.
            data.release(fruitId, player.m_20148_());
            OneFruitWorldData.get().lostOneFruit(fruitId, player, "OMP player death");
            // The empty message means the fruit is stripped without a chat message to the player.
            this.removeFruitFromPlayer(player, fruitId, data, "");
            // Revoking after the strip matters, because removeFruitFromPlayer clears revocation
            // marks; done in this order the mark persists and the observe path strips any copy of
            // this fruit the player gets back.
            data.revoke(player.m_20148_(), fruitId);
            this.lastObservedFruitByPlayer.remove(player.m_20148_());
            this.pendingDeathRestores.remove(player.m_20148_());
            this.broadcast(
               player.f_8924_,
               "[Frutas] "
                  + this.fruitName(fruitId)
                  + " foi liberada: "
                  + player.m_36316_().getName()
                  + " morreu e perdeu a ultima vida. Agora pode ser comida por outro jogador.",
               "[Fruits] " + this.fruitName(fruitId) + " was released: " + player.m_36316_().getName() + " died and lost the final life. Another player can eat it now."
            );
         }
      }
   }

   /**
    * True only while a pending entry exists, has not passed its deadline, and names this fruit; an
    * entry past its deadline is removed here as it is found.
    */
   private boolean shouldRestoreAfterDeath(ServerPlayer player, ResourceLocation fruitId) {
      PendingDeathRestore pending = this.pendingDeathRestores.get(player.m_20148_());
      if (pending == null) {
         return false;
      } else if (System.currentTimeMillis() > pending.expiresAtMillis()) {
         this.pendingDeathRestores.remove(player.m_20148_());
         return false;
      } else {
         return pending.fruitId().equals(fruitId);
      }
   }

   /**
    * Keeps a pending entry only when it names the fruit now held.
    */
   private void clearPendingDeathRestoreIfDifferent(ServerPlayer player, ResourceLocation fruitId) {
      PendingDeathRestore pending = this.pendingDeathRestores.get(player.m_20148_());
      if (pending != null) {
         if (!pending.fruitId().equals(fruitId)) {
            this.pendingDeathRestores.remove(player.m_20148_());
         }
      }
   }

   /**
    * Uses the same text for both languages; a blank text suppresses the message.
    */
   private void removeFruitFromPlayer(ServerPlayer player, ResourceLocation fruitId, UniqueFruitData data, String message) {
      this.removeFruitFromPlayer(player, fruitId, data, message, message);
   }

   private void removeFruitFromPlayer(ServerPlayer player, ResourceLocation fruitId, UniqueFruitData data, String pt, String en) {
      IDevilFruit devilFruit = DevilFruitCapability.get(player).orElse(null);
      // If the player does not hold this exact fruit, only the revocation mark is cleared and
      // nothing else changes.
      if (devilFruit == null || devilFruit.getDevilFruit().filter(fruitId::equals).isEmpty()) {
         data.clearRevoked(player.m_20148_(), fruitId);
      } else {
         devilFruit.removeDevilFruit();
         AbilityCapability.get(player).ifPresent(abilityData -> {
            // Only abilities in the DEVIL_FRUITS category are cleared from unlocked, passive and
            // equipped lists, then synced.
            abilityData.clearUnlockedAbilities(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory());
            abilityData.clearPassiveAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
            abilityData.clearEquippedAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
            ModNetwork.sendTo(new SSyncAbilityDataPacket(player, abilityData), player);
         });
         ModNetwork.sendTo(new SSyncDevilFruitPacket(player, devilFruit), player);
         data.clearRevoked(player.m_20148_(), fruitId);
         if (pt != null && !pt.isBlank()) {
            player.m_213846_(OmpMessages.component(player, pt, en));
         }
      }
   }

   /**
    * Empty when the entity has no devil-fruit capability or holds no fruit.
    */
   private Optional<ResourceLocation> currentFruit(LivingEntity entity) {
      return DevilFruitCapability.get(entity).flatMap(IDevilFruit::getDevilFruit);
   }

   /**
    * Null stacks and non-fruit items both give an empty result.
    */
   private Optional<AkumaNoMiItem> fruitItem(ItemStack stack) {
      if (stack != null && stack.m_41720_() instanceof AkumaNoMiItem fruit) {
         return Optional.of(fruit);
      } else {
         return Optional.empty();
      }
   }

   /**
    * Registered fruits use the addon-aware display name. Otherwise the id path is shortened and
    * title-cased; for example "mera_mera_no_mi" becomes "mera mera" and then "Mera Mera". An empty
    * path falls back to the full id.
    */
   private String fruitName(ResourceLocation fruitId) {
      Item item = ForgeRegistries.ITEMS.getValue(fruitId);
      if (item instanceof AkumaNoMiItem fruit) {
         return AddonFruitNames.name(fruitId, fruit.getDevilFruitName().getString());
      } else {
         String path = fruitId.m_135815_().replace("_no_mi", "").replace('_', ' ').trim();
         if (path.isBlank()) {
            return fruitId.toString();
         } else {
            String[] parts = path.split(" ");
            StringBuilder builder = new StringBuilder();

            for (String part : parts) {
               if (!part.isBlank()) {
                  if (!builder.isEmpty()) {
                     builder.append(' ');
                  }

                  builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
               }
            }

            return builder.toString();
         }
      }
   }

   /**
    * Resolves a display name in order: the online player's name, then a profile looked up by UUID
    * on the server, then the non-blank fallback, then the UUID text.
    */
   private String ownerName(MinecraftServer server, UUID owner, String fallback) {
      ServerPlayer online = server.m_6846_().m_11259_(owner);
      if (online != null) {
         return online.m_36316_().getName();
      } else {
         Optional<GameProfile> profile = server.m_129927_().m_11002_(owner);
         if (profile.isPresent()) {
            return profile.get().getName();
         } else {
            return fallback != null && !fallback.isBlank() ? fallback : owner.toString();
         }
      }
   }

   /**
    * Announces a consumption to every online player and the external queue.
    */
   private void broadcastFruitConsumed(MinecraftServer server, String playerName, ResourceLocation fruitId) {
      this.broadcast(
         server,
         "[Frutas] " + playerName + " comeu a " + this.fruitName(fruitId) + ". Vidas: 3/3.",
         "[Fruits] " + playerName + " ate " + this.fruitName(fruitId) + ". Lives: 3/3."
      );
   }

   /**
    * Each online player gets the message in their own language through OmpMessages, while the
    * queue and the log receive only the Portuguese text.
    */
   private void broadcast(MinecraftServer server, String pt, String en) {
      for (ServerPlayer player : server.m_6846_().m_11314_()) {
         player.m_213846_(OmpMessages.component(player, pt, en));
      }

      OmpDiscordAnnouncements.queue(pt);
      OmpWorld.LOGGER.info(pt);
   }

   /**
    * A pending restore after a death: the fruit to give back and the wall-clock deadline in
    * milliseconds.
    */
   private record PendingDeathRestore(ResourceLocation fruitId, long expiresAtMillis) {
   }
}
