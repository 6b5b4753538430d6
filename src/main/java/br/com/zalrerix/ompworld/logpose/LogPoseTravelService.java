/*
 * Runs Log Pose fast travel between islands: each request method checks the player and the
 * destination, then queues a PendingTravel in the static PENDING map, and the server tick moves
 * every entry through its checks, a channel delay for progressive travel, a landing search and the
 * teleport. Player ticks count down cooldowns, record physical visits and add residence time
 * through PRESENCE and LogPoseData, and progressive travel later requires these. Damage, death,
 * logout, dimension changes and server shutdown remove queued entries through cancel, which closes
 * any open landing search via release. appendSnapshot builds a status tag describing source
 * readiness and nearby destinations. Both maps are static, so entries are filtered by the server
 * they were created on.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandFlag;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.spawn.IslandLandingSearch;
import br.com.zalrerix.ompworld.spawn.IslandTeleportService;
import br.com.zalrerix.ompworld.spawn.SpawnFallProtection;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Authoritative Log Pose graph, cancellation, and conservative travel execution. */
@Mod.EventBusSubscriber(modid = "ompworld")
public final class LogPoseTravelService {

    /**
     * One queued travel per player UUID. Every request path checks the size before enqueue, so the
     * map holds at most MAX_PENDING entries across all players and servers.
     */
    private static final Map<UUID, PendingTravel> PENDING = new HashMap<>();
    /**
     * Last sampled island id and server tick for each player, used to measure elapsed residence
     * between samples. Cleared whenever the player leaves the enabled world, leaves a visited
     * island, dies, logs out, changes dimension or finishes a travel.
     */
    private static final Map<UUID, Presence> PRESENCE = new HashMap<>();
    private static final int MAX_PENDING = 32;
    /**
     * 180 seconds in nanoseconds. The long literal keeps the multiplication from overflowing int,
     * because 180 billion does not fit in 32 bits.
     */
    private static final long LOAD_TIMEOUT_NANOS = 180L * 1_000_000_000L;

    private LogPoseTravelService() {}

    /**
     * True only for a player that passes validPlayer, is in the dimension whose key is
     * Level.f_46428_ and is in a level that IslandAccess counts as a One Piece world.
     */
    public static boolean enabled(ServerPlayer player) {
        return validPlayer(player)
                && player.m_9236_().m_46472_() == Level.f_46428_
                && IslandAccess.isOnePieceWorld(player.m_284548_());
    }

    /**
     * Rejects null, Forge FakePlayer instances and anything FakePlayerGuard flags, plus four
     * further state checks on the player. Every request path, each travel tick and cancel's
     * message step depend on it.
     */
    private static boolean validPlayer(ServerPlayer player) {
        return player != null && !(player instanceof FakePlayer) && player.m_6084_()
                && !player.m_213877_() && !player.m_9232_()
                && !player.m_5833_() && !FakePlayerGuard.isFakePlayer(player);
    }

    /**
     * Fills result for a status view. When the player is not enabled, it writes only version,
     * enabled=false, an empty destinations list and blockReason "unavailable". Otherwise it adds
     * world options, progress counters, pending state, current island details and one entry per
     * nearby destination.
     */
    public static void appendSnapshot(ServerPlayer player, CompoundTag result) {
        result.m_128405_("version", 1);
        boolean available = enabled(player);
        result.m_128379_("enabled", available && WorldGameplaySettings.forLevel(player.m_284548_()).fastTravelEnabled());
        ListTag destinations = new ListTag();
        result.m_128365_("destinations", destinations);
        if (!available) {
            result.m_128359_("blockReason", "unavailable");
            return;
        }
        WorldOptions options = WorldGameplaySettings.forLevel(player.m_284548_());
        result.m_128405_("worldRadius", options.worldRadius());
        result.m_128405_("worldHalfHeight", options.worldHalfHeight());
        result.m_128379_("borderWrapping", options.borderWrapping());
        result.m_128379_("northNegative", options.northNegative());
        // Three completed quests are required when quests are enabled, otherwise none. eligibility
        // uses the same formula, so the snapshot matches the real check.
        int requiredQuests = options.questsEnabled() ? 3 : 0;
        result.m_128405_("questsRequired", requiredQuests);
        LogPoseData data = LogPoseData.get(player.m_284548_());
        Set<String> visited = data.visited(player.m_20148_());
        result.m_128405_("discoveredCount", visited.size());
        result.m_128356_("cooldownTicksRemaining", data.cooldownTicks(player.m_20148_()));
        PendingTravel pending = PENDING.get(player.m_20148_());
        result.m_128379_("pending", pending != null);
        // Remaining channel time is CHANNEL_TICKS minus the ticks elapsed since the request,
        // floored at 0, and is reported only for progressive travel. For example, with a channel
        // of 100 ticks started at server tick 1000, a snapshot at tick 1040 reports 60.
        result.m_128405_("channelTicksRemaining", pending == null || pending.mode != TravelMode.PROGRESSIVE ? 0 : Math.max(0,
                LogPoseTravelPolicy.CHANNEL_TICKS - (player.f_8924_.m_129921_() - pending.startedTick)));
        result.m_128359_("pendingDestination", pending == null ? "" : pending.destination);
        IslandDefinition origin = currentIsland(player).orElse(null);
        // Default reason used when the player is not standing on an island. Any island found below
        // replaces it with the policy's source reason.
        String sourceReason = "not_on_island";
        if (origin != null) {
            result.m_128359_("currentIsland", origin.id());
            result.m_128359_("currentName", origin.displayName());
            result.m_128359_("currentRegion", origin.region().name());
            long residence = data.residenceTicks(player.m_20148_(), origin.id());
            int completedQuests = LogPoseQuestsData.get(player.m_284548_()).completedByIsland(player.m_20148_(), origin.id());
            boolean sourceOwned = sourceOwned(player, origin);
            result.m_128379_("claimRequired", false);
            long requiredResidence = LogPoseTravelPolicy.requiredResidenceTicks(origin, options);
            result.m_128356_("residenceTicks", residence);
            result.m_128356_("requiredResidenceTicks", requiredResidence);
            result.m_128405_("questsComplete", completedQuests);
            result.m_128379_("sourceOwned", sourceOwned);
            sourceReason = LogPoseTravelPolicy.sourceReason(sourceOwned, completedQuests, requiredQuests,
                    residence, requiredResidence);
        }
        // A disabled fast-travel setting overrides every other source reason, including
        // "not_on_island".
        if (!options.fastTravelEnabled()) {
            sourceReason = "disabled";
        }
        // An empty reason string is the only ready state. The same convention holds for every
        // reason string in this class.
        result.m_128379_("sourceReady", sourceReason.isEmpty());
        result.m_128359_("blockReason", sourceReason);
        // origin may be null here. Every entry is written as visited and connected without
        // checking, so each row's reason reflects only claim interaction and haki. eligibility
        // checks visits and connectivity properly when travel is requested.
        for (IslandDefinition destination : LogPoseTravelPolicy.nearby(origin, catalog(player.m_284548_()), visited)) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", destination.id());
            entry.m_128359_("name", destination.displayName());
            entry.m_128359_("region", destination.region().name());
            entry.m_128359_("layer", destination.layer().name());
            entry.m_128405_("x", destination.centerX());
            entry.m_128405_("z", destination.centerZ());
            entry.m_128379_("visited", true);
            boolean connectedTarget = true;
            entry.m_128379_("connected", connectedTarget);
            String reason = LogPoseTravelPolicy.targetReason(true,
                    connectedTarget,
                    IslandAccess.can(player, destination, IslandFlag.INTERACT),
                    hakiAllowed(player, destination));
            entry.m_128379_("allowed", reason.isEmpty());
            entry.m_128359_("reason", reason);
            destinations.add(entry);
        }
    }

    /**
     * Queues progressive travel. Checks run in order (enabled, setting, Log Pose item, busy,
     * mounted, cooldown, on an island, destination known, eligibility), and the first one that
     * fails sends its message key and returns without queueing.
     */
    public static void requestTravel(ServerPlayer player, String destinationId) {
        if (!enabled(player)) { message(player, "unavailable"); return; }
        if (!WorldGameplaySettings.forLevel(player.m_284548_()).fastTravelEnabled()) { message(player, "disabled"); return; }
        if (!LogPoseInventory.has(player)) { message(player, "missing_log_pose"); return; }
        // Busy when this player already has a queued travel or when the global cap of MAX_PENDING
        // is reached.
        if (PENDING.containsKey(player.m_20148_()) || PENDING.size() >= MAX_PENDING) { message(player, "busy"); return; }
        if (player.m_20159_() || player.m_20160_()) { message(player, "mounted"); return; }
        LogPoseData data = LogPoseData.get(player.m_284548_());
        if (data.cooldownTicks(player.m_20148_()) > 0L) {
            // Converts remaining ticks to whole seconds, rounding up: 21 ticks gives (21+19)/20 =
            // 2, and 20 ticks gives 1.
            message(player, "cooldown", (data.cooldownTicks(player.m_20148_()) + 19L) / 20L);
            return;
        }
        IslandDefinition source = currentIsland(player).orElse(null);
        if (source == null) { message(player, "not_on_island"); return; }
        // The destination must match an id exactly in the island catalog of the player's current
        // level.
        IslandDefinition destination = catalog(player.m_284548_()).stream()
                .filter(island -> island.id().equals(destinationId)).findFirst().orElse(null);
        if (destination == null) { message(player, "destination_missing"); return; }
        // tickTravel runs the same eligibility again on every tick, so these conditions must hold
        // for the whole channel and not only at request time.
        String reason = eligibility(player, source, destination, data);
        if (!reason.isEmpty()) { message(player, reason); return; }
        // The three-argument constructor fixes the destination level to the player's current level
        // and records the start position, tick and vitals used for the interruption checks.
        PendingTravel pending = new PendingTravel(player, source.id(), destination.id());
        enqueue(pending);
        message(player, "channeling", 5);
    }

    public static boolean isPending(UUID playerId) {
        return PENDING.containsKey(playerId);
    }

    /**
     * Sends "interrupted" only when something was queued and the player is still valid.
     */
    public static void cancelTravel(ServerPlayer player) {
        if (player != null) cancel(player.m_20148_(), "interrupted");
    }

    /**
     * Removes and releases the player's queued travel without sending any message. Nothing happens
     * when none is queued.
     */
    public static void cancelSilently(UUID playerId) {
        PendingTravel travel = PENDING.remove(playerId);
        if (travel != null) release(travel);
    }

    /**
     * Calls IslandTeleportService.cancel for the player before storing the entry. Callers have
     * already rejected players with a queued entry, so put never replaces one.
     */
    private static void enqueue(PendingTravel pending) {
        IslandTeleportService.cancel(pending.player.m_20148_());
        PENDING.put(pending.player.m_20148_(), pending);
    }

    /**
     * Operator travel that skips the dimension check, fast-travel setting, Log Pose item,
     * cooldown, source island and eligibility. Returning true means only that the travel was
     * queued, not that it finished.
     */
    public static boolean requestAdministrativeTravel(ServerPlayer player, String destinationId) {
        if (!validPlayer(player) || !IslandAccess.isOnePieceWorld(player.m_284548_())
                || !administrativePermission(player)) {
            message(player, "unavailable");
            return false;
        }
        if (PENDING.containsKey(player.m_20148_()) || PENDING.size() >= MAX_PENDING) {
            message(player, "busy");
            return false;
        }
        if (player.m_20159_() || player.m_20160_()) {
            message(player, "mounted");
            return false;
        }
        // The destination level comes from the server and not from the player, so the player may
        // be in another dimension. tickTravel then takes the cross-level teleport branch.
        ServerLevel destinationLevel = player.f_8924_.m_129783_();
        IslandDefinition destination = catalog(destinationLevel).stream()
                .filter(island -> island.id().equals(destinationId)).findFirst().orElse(null);
        if (destination == null) { message(player, "destination_missing"); return false; }
        // An empty source id marks travel with no source island. fail logs it as empty.
        enqueue(new PendingTravel(player, "", destination.id(), destinationLevel, TravelMode.ADMINISTRATIVE));
        message(player, "loading");
        return true;
    }

    /**
     * Lets a command source send another player. The target must be in the Level.f_46428_
     * dimension, and the issuer is stored so its permission is checked again on every tick.
     */
    public static boolean requestManagedTravel(CommandSourceStack source, ServerPlayer target, String destinationId) {
        if (!validPlayer(target) || target.m_9236_().m_46472_() != Level.f_46428_ || !IslandAccess.isOnePieceWorld(target.m_284548_())
                || !managedPermission(source, target)) {
            message(target, "unavailable");
            return false;
        }
        if (PENDING.containsKey(target.m_20148_()) || PENDING.size() >= MAX_PENDING) { message(target, "busy"); return false; }
        if (target.m_20159_() || target.m_20160_()) { message(target, "mounted"); return false; }
        ServerLevel destinationLevel = target.f_8924_.m_129783_();
        IslandDefinition destination = catalog(destinationLevel).stream()
                .filter(island -> island.id().equals(destinationId)).findFirst().orElse(null);
        if (destination == null) { message(target, "destination_missing"); return false; }
        enqueue(new PendingTravel(target, "", destination.id(), destinationLevel, TravelMode.STAFF, source));
        message(target, "loading");
        return true;
    }

    /**
     * Requires both sides on the same server. A player source must also be on that server, pass
     * the state checks and hold permission level 2. A source with no entity needs level 2 through
     * m_6761_, and a source whose entity is not a player is always refused.
     */
    private static boolean managedPermission(CommandSourceStack source, ServerPlayer target) {
        if (source == null || target == null || source.m_81377_() != target.f_8924_) {
            return false;
        }
        if (source.m_81373_() instanceof ServerPlayer operator) {
            return operator.f_8924_ == target.f_8924_ && operator.m_6084_() && !operator.m_213877_()
                    && !operator.m_9232_() && operator.m_20310_(2);
        }
        return source.m_81373_() == null && source.m_6761_(2);
    }

    /**
     * When progressive travel is fully available and public teleport is on, this hands off to
     * requestTravel. Otherwise it falls back to PUBLIC mode, which publicPermission allows only
     * while fast travel is off. For example, with fast travel on but public teleport off, both
     * branches fail and the player sees "disabled".
     */
    public static boolean requestPublicTravel(ServerPlayer player, String destinationId) {
        if (enabled(player) && WorldGameplaySettings.forLevel(player.m_284548_()).fastTravelEnabled()
                && WorldGameplaySettings.forLevel(player.m_284548_()).publicIslandTeleport()) {
            // Rejecting an existing entry first makes the isPending result below reflect this call
            // rather than an earlier request.
            if (isPending(player.m_20148_())) { message(player, "busy"); return false; }
            requestTravel(player, destinationId);
            return isPending(player.m_20148_());
        }
        if (!validPlayer(player) || !IslandAccess.isOnePieceWorld(player.m_284548_()) || !publicPermission(player)) {
            message(player, "disabled");
            return false;
        }
        if (PENDING.containsKey(player.m_20148_()) || PENDING.size() >= MAX_PENDING) { message(player, "busy"); return false; }
        if (player.m_20159_() || player.m_20160_()) { message(player, "mounted"); return false; }
        ServerLevel destinationLevel = player.f_8924_.m_129783_();
        IslandDefinition destination = catalog(destinationLevel).stream()
                .filter(island -> island.id().equals(destinationId)).findFirst().orElse(null);
        if (destination == null) { message(player, "destination_missing"); return false; }
        // PUBLIC mode skips visits, connectivity, cooldown and residence, but still checks claim
        // interaction and haki.
        String reason = unrestrictedTargetReason(player, destination);
        if (!reason.isEmpty()) { message(player, reason); return false; }
        enqueue(new PendingTravel(player, "", destination.id(), destinationLevel, TravelMode.PUBLIC));
        message(player, "loading");
        return true;
    }

    /**
     * True only when fast travel is off and public teleport is on. tickTravel checks it again
     * every tick, so changing either setting during loading cancels with "disabled".
     */
    private static boolean publicPermission(ServerPlayer player) {
        WorldOptions options = WorldGameplaySettings.forLevel(player.m_284548_());
        return !options.fastTravelEnabled() && options.publicIslandTeleport();
    }

    /**
     * Protection is checked before haki, so a protected Red Line island reports
     * "destination_protected".
     */
    private static String unrestrictedTargetReason(ServerPlayer player, IslandDefinition destination) {
        if (!IslandAccess.can(player, destination, IslandFlag.INTERACT)) return "destination_protected";
        return hakiAllowed(player, destination) ? "" : "haki_required";
    }

    private static boolean administrativePermission(ServerPlayer player) {
        return player.m_20310_(2) || player.m_7500_();
    }

    /**
     * Returns the first failing reason, checked in this order: disabled, cooldown, the source
     * reason, then the target reason. A target counts as connected only if it appears in the
     * nearby list computed from the source island and the visited set.
     */
    private static String eligibility(ServerPlayer player, IslandDefinition source, IslandDefinition destination,
                                      LogPoseData data) {
        WorldOptions options = WorldGameplaySettings.forLevel(player.m_284548_());
        if (!options.fastTravelEnabled()) return "disabled";
        if (data.cooldownTicks(player.m_20148_()) > 0L) return "cooldown";
        String sourceReason = LogPoseTravelPolicy.sourceReason(sourceOwned(player, source),
                LogPoseQuestsData.get(player.m_284548_()).completedByIsland(player.m_20148_(), source.id()),
                options.questsEnabled() ? 3 : 0,
                data.residenceTicks(player.m_20148_(), source.id()),
                LogPoseTravelPolicy.requiredResidenceTicks(source, options));
        if (!sourceReason.isEmpty()) return sourceReason;
        Set<String> visited = data.visited(player.m_20148_());
        return LogPoseTravelPolicy.targetReason(visited.contains(destination.id()),
                LogPoseTravelPolicy.nearby(source, catalog(player.m_284548_()), visited).stream()
                        .anyMatch(island -> island.id().equals(destination.id())),
                IslandAccess.can(player, destination, IslandFlag.INTERACT),
                hakiAllowed(player, destination));
    }

    /**
     * Ownership matters only in claim mode and only for claimable islands. In every other case the
     * source counts as owned.
     */
    private static boolean sourceOwned(ServerPlayer player, IslandDefinition source) {
        return !WorldGameplaySettings.forLevel(player.m_284548_()).claimMode()
                || !source.claimable() || IslandAccess.isOwnerMember(player, source);
    }

    /**
     * Haki is required only when hazards are enabled and the destination region is RED_LINE.
     */
    private static boolean hakiAllowed(ServerPlayer player, IslandDefinition destination) {
        return !WorldGameplaySettings.forLevel(player.m_284548_()).hazardsEnabled()
                || destination.region() != RegionType.RED_LINE
                || MineMineNoMiBridge.hasAdeptBusoshoku(player);
    }

    /**
     * Returns empty outside the enabled dimension and world, or when the chunk lookup at the
     * player's position returns null. Otherwise it returns the claim island at the player's x/z,
     * kept only if the player's height fits that island's layer.
     */
    public static Optional<IslandDefinition> currentIsland(ServerPlayer player) {
        if (!validPlayer(player) || player.m_9236_().m_46472_() != Level.f_46428_
                || !IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return Optional.empty();
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so x = -1 falls in chunk -1.
        LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(player.m_146903_() >> 4, player.m_146907_() >> 4);
        if (chunk == null) {
            return Optional.empty();
        }
        return OnePieceGeography.claimIslandAt(player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_())
                .filter(island -> matchesLayer(player, island, chunk));
    }

    private static boolean matchesLayer(Entity entity, IslandDefinition island, LevelChunk chunk) {
        // Sea-floor islands use 0 as the surface height. Other layers read the heightmap at
        // chunk-local coordinates, where &15 maps x = -1 to column 15.
        int surface = island.layer() == IslandLayer.SEA_FLOOR ? 0 : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                entity.m_146903_() & 15, entity.m_146907_() & 15);
        return LogPoseTravelPolicy.matchesLayer(island.layer(), entity.m_146904_(), surface);
    }

    /**
     * Handles only the END phase and only server players. The cooldown drops by one every tick,
     * and island sampling runs once every 10 player ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Returning here also skips the decrement below, so the cooldown does not count down while
        // the player is outside the enabled world.
        if (!enabled(player)) {
            PRESENCE.remove(player.m_20148_());
            return;
        }
        LogPoseData data = LogPoseData.get(player.m_284548_());
        long cooldown = data.cooldownTicks(player.m_20148_());
        if (cooldown > 0L) {
            data.setCooldownTicks(player.m_20148_(), cooldown - 1L);
        }
        if (player.f_19797_ % 10 != 0) {
            return;
        }
        IslandDefinition current = currentIsland(player).orElse(null);
        if (current == null) {
            PRESENCE.remove(player.m_20148_());
            return;
        }
        // A physical visit is recorded only when the player's m_20096_ check holds, so merely
        // being over an island's column is not enough.
        if (player.m_20096_()) {
            data.markPhysicalVisit(player.m_20148_(), current.id());
        }
        // Residence is counted only on islands already in the visited set.
        if (!data.visited(player.m_20148_()).contains(current.id())) {
            PRESENCE.remove(player.m_20148_());
            return;
        }
        int tick = player.f_8924_.m_129921_();
        // Residence is added only when the previous sample was on the same island and the server
        // tick has advanced, capped at 10 per sample. For example, samples at ticks 500 and 510
        // add 10, and a gap of 40 ticks still adds only 10.
        Presence before = PRESENCE.put(player.m_20148_(), new Presence(current.id(), tick));
        if (before != null && before.island.equals(current.id()) && tick > before.tick) {
            data.addResidenceTicks(player.m_20148_(), current.id(),
                    Math.min(10, tick - before.tick));
        }
    }

    /**
     * Runs at LOWEST priority, so it acts after handlers with higher priority. Death cancels
     * travel and resets residence sampling.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player.m_20148_(), "interrupted");
            PRESENCE.remove(player.m_20148_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Any positive amount cancels with "damaged". Both the damage and hurt events are handled,
        // and the second cancel does nothing because the entry has already been removed.
        if (event.getAmount() > 0.0F && event.getEntity() instanceof ServerPlayer player) {
            cancel(player.m_20148_(), "damaged");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getAmount() > 0.0F && event.getEntity() instanceof ServerPlayer player) {
            cancel(player.m_20148_(), "damaged");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cancelling here closes any open landing search.
        cancel(event.getEntity().m_20148_(), "interrupted");
        PRESENCE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the travel's own commit into its destination level keeps the entry. Any other
        // dimension change cancels it, and the presence sample is always cleared.
        PendingTravel pending = PENDING.get(event.getEntity().m_20148_());
        if (pending == null || !pending.committing
                || !event.getTo().equals(pending.level.m_46472_())) {
            cancel(event.getEntity().m_20148_(), "interrupted");
        }
        PRESENCE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Iterates over a copy because tickTravel removes entries while the loop runs. Entries
        // from another server sharing these static maps are skipped.
        for (PendingTravel pending : List.copyOf(PENDING.values())) {
            if (pending.server != event.getServer()) continue;
            tickTravel(pending);
        }
    }

    /**
     * Advances one queued travel per server tick. It checks validity, vitals, movement, source and
     * per-mode permission, waits out the progressive channel, polls the landing search, then
     * teleports and finishes. Each failure cancels with its own reason.
     */
    private static void tickTravel(PendingTravel travel) {
            ServerPlayer player = travel.player;
            // The source-level check applies to every mode, so changing dimension while queued
            // cancels administrative and staff travel too. The item and enabled checks apply only
            // to progressive travel.
            if (!validPlayer(player) || !IslandAccess.isOnePieceWorld(player.m_284548_())
                    || player.m_284548_() != travel.sourceLevel
                    || player.m_20159_() || player.m_20160_()
                    || (travel.mode == TravelMode.PROGRESSIVE
                    && (!enabled(player) || !LogPoseInventory.has(player)))) {
                cancel(player.m_20148_(), "interrupted");
                return;
            }
            if (!Float.isFinite(player.m_21223_()) || !Float.isFinite(player.m_6103_())) {
                cancel(player.m_20148_(), "interrupted");
                return;
            }
            // Values are clamped to [0, 1e9], and any drop beyond a 0.0001 tolerance counts as
            // damage. Increases are accepted and become the new baseline: health falling from 20
            // to 18 cancels, while rising from 18 to 20 raises the baseline.
            float health = boundedVital(player.m_21223_());
            float absorption = boundedVital(player.m_6103_());
            if (health < travel.lastHealth - 0.0001F || absorption < travel.lastAbsorption - 0.0001F) {
                cancel(player.m_20148_(), "damaged");
                return;
            }
            travel.lastHealth = health;
            travel.lastAbsorption = absorption;
            // Only progressive travel requires standing still: an m_82557_ value above 0.25 from
            // the start position cancels. The other modes allow movement while loading.
            if (travel.mode == TravelMode.PROGRESSIVE && player.m_20182_().m_82557_(travel.origin) > 0.25D) {
                cancel(player.m_20148_(), "moved");
                return;
            }
            // Progressive travel resolves the source island again each tick and cancels if the
            // player is no longer on the island it started from.
            IslandDefinition source = travel.mode == TravelMode.PROGRESSIVE ? currentIsland(player).orElse(null) : null;
            IslandDefinition destination = catalog(travel.level).stream().filter(island -> island.id().equals(travel.destination)).findFirst().orElse(null);
            if (destination == null || (travel.mode == TravelMode.PROGRESSIVE && (source == null || !source.id().equals(travel.source)))) {
                cancel(player.m_20148_(), "interrupted");
                return;
            }
            final String preflight;
            // LogPoseData is needed only for progressive travel, both for eligibility and for
            // setting the cooldown after arrival.
            LogPoseData data = travel.mode == TravelMode.PROGRESSIVE ? LogPoseData.get(travel.level) : null;
            // The per-mode checks run again on every tick, and any non-empty reason cancels with
            // that reason as the message key.
            preflight = switch (travel.mode) {
                case PROGRESSIVE -> eligibility(player, source, destination, data);
                case ADMINISTRATIVE -> administrativePermission(player) ? "" : "unavailable";
                case STAFF -> managedPermission(travel.issuer, player) ? "" : "unavailable";
                case PUBLIC -> publicPermission(player)
                        ? unrestrictedTargetReason(player, destination) : "disabled";
            };
            if (!preflight.isEmpty()) { cancel(player.m_20148_(), preflight); return; }
            // Progressive travel waits CHANNEL_TICKS of server time after the request, while the
            // other modes go straight to loading.
            if (travel.mode == TravelMode.PROGRESSIVE && travel.server.m_129921_() - travel.startedTick
                    < LogPoseTravelPolicy.CHANNEL_TICKS) return;
            try {
                // The search and its timer start only once the channel has finished, so the
                // 180-second timeout covers loading alone.
                if (travel.search == null) {
                    travel.loadingStarted = System.nanoTime();
                    travel.search = new IslandLandingSearch(travel.level, destination);
                    if (travel.mode == TravelMode.PROGRESSIVE) {
                        message(player, "loading");
                    }
                }
                if (System.nanoTime() - travel.loadingStarted > LOAD_TIMEOUT_NANOS) {
                    cancel(player.m_20148_(), "load_failed");
                    return;
                }
                // A null result means no landing spot is ready yet, and the search is polled again
                // next tick. Only an exhausted search ends with "unsafe_destination".
                BlockPos low = travel.search.poll(player);
                if (low == null) {
                    if (travel.search.exhausted()) cancel(player.m_20148_(), "unsafe_destination");
                    return;
                }
                // Even when the destination region passed, a landing spot on the high Red Line
                // needs haki for progressive and public travel while hazards are on.
                // Administrative and staff travel are exempt.
                if (travel.mode != TravelMode.ADMINISTRATIVE
                        && travel.mode != TravelMode.STAFF
                        && WorldGameplaySettings.forLevel(travel.level).hazardsEnabled()
                        && OnePieceGeography.isHighRedLine(low.m_123341_(), low.m_123343_(), low.m_123342_())
                        && !MineMineNoMiBridge.hasAdeptBusoshoku(player)) {
                    cancel(player.m_20148_(), "haki_required");
                    return;
                }
                BlockPos landing = destination.layer() == IslandLayer.SURFACE
                        ? SpawnFallProtection.highSpawn(player, travel.level, low)
                        : low;
                // The committing flag lets onDimensionChanged recognise this travel's own
                // dimension change. The finally block resets it even if the teleport throws.
                travel.committing = true;
                try {
                    // Adding 0.5 centres the player on the landing block. The cross-level branch
                    // keeps the player's current rotation.
                    if (player.m_284548_() == travel.level) {
                        player.m_6021_(landing.m_123341_() + 0.5D, landing.m_123342_(),
                                landing.m_123343_() + 0.5D);
                    } else {
                        player.m_264318_(travel.level, landing.m_123341_() + 0.5D, landing.m_123342_(),
                                landing.m_123343_() + 0.5D, Set.of(), player.m_146908_(),
                                player.m_146909_());
                    }
                } finally {
                    travel.committing = false;
                }
                // Checks arrival afterwards. A player who is not in the destination level or whose
                // m_82557_ value from the landing block's Vec3.m_82539_ point exceeds 4.0 is
                // treated as interrupted.
                if (player.m_284548_() != travel.level
                        || player.m_20182_().m_82557_(Vec3.m_82539_(landing)) > 4.0D) {
                    cancel(player.m_20148_(), "interrupted");
                    return;
                }
                // An event fired during the teleport may already have cancelled or replaced this
                // entry. In that case the method stops without setting the cooldown or sending the
                // arrival message.
                if (PENDING.get(player.m_20148_()) != travel) {
                    return;
                }
                player.f_19789_ = 0.0F;
                player.m_20256_(Vec3.f_82478_);
                if (destination.layer() == IslandLayer.SURFACE) SpawnFallProtection.grant(player);
                if (travel.mode == TravelMode.PROGRESSIVE) {
                    // The 60-second cooldown applies to progressive travel only.
                    data.setCooldownTicks(player.m_20148_(), LogPoseTravelPolicy.COOLDOWN_TICKS);
                }
                // Clearing presence makes residence on the new island start from a fresh sample.
                // The entry is removed before release so nothing can cancel it a second time.
                PRESENCE.remove(player.m_20148_());
                PENDING.remove(player.m_20148_());
                release(travel);
                message(player, "travelled", destination.displayName());
            } catch (RuntimeException ex) {
                fail(travel, ex);
            }
    }

    /**
     * The island catalog for the level, used for every destination lookup by id.
     */
    private static List<IslandDefinition> catalog(ServerLevel level) {
        return OnePieceGeography.allClaimIslands(level.m_7328_());
    }

    private static void fail(PendingTravel pending, RuntimeException ex) {
        OmpWorld.LOGGER.warn("Log Pose destination preparation failed for {} -> {}",
                pending.source, pending.destination, ex);
        cancel(pending.player.m_20148_(), "load_failed");
    }

    /**
     * Does nothing if no entry is queued, so repeated cancels from several events are harmless.
     * The message is skipped for invalid players.
     */
    private static void cancel(UUID playerId, String reason) {
        PendingTravel pending = PENDING.remove(playerId);
        if (pending == null) return;
        release(pending);
        if (validPlayer(pending.player)) {
            message(pending.player, reason);
        }
    }

    /**
     * Closes the landing search when one was started. Every removal path calls this.
     */
    private static void release(PendingTravel pending) {
        if (pending.search != null) {
            pending.search.close();
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Cancels only this server's entries, closing their searches and telling players before
        // shutdown.
        for (PendingTravel pending : List.copyOf(PENDING.values())) {
            if (pending.server == event.getServer()) cancel(pending.player.m_20148_(), "interrupted");
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Clears any leftover state so a later server in the same process starts empty.
        PENDING.clear();
        PRESENCE.clear();
    }

    /**
     * Sends the translatable key "logpose.message." + key with args, skipping a null player or one
     * failing the m_9232_ check.
     */
    private static void message(ServerPlayer player, String key, Object... args) {
        if (player != null && !player.m_9232_()) {
            player.m_5661_(Component.m_237110_(
                    "logpose.message." + key, args), true);
        }
    }

    /**
     * Non-finite values become 0, and finite ones are clamped to [0, 1e9] so vital comparisons
     * stay finite.
     */
    private static float boundedVital(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1_000_000_000.0F, value)) : 0.0F;
    }

    /**
     * PROGRESSIVE comes from requestTravel and requestPublicTravel's hand-off, ADMINISTRATIVE from
     * operators, STAFF from command sources and PUBLIC from the fallback when fast travel is off.
     */
    private enum TravelMode { PROGRESSIVE, ADMINISTRATIVE, STAFF, PUBLIC }

    /**
     * One residence sample: the island id and the server tick when the sample was taken.
     */
    private record Presence(String island, int tick) {}

    /**
     * A per-request snapshot. Final fields are fixed at request time, and the mutable fields are
     * updated by tickTravel.
     */
    private static final class PendingTravel {
        final ServerPlayer player;
        final MinecraftServer server;
        /**
         * The destination level, which differs from sourceLevel only for the administrative, staff
         * and public modes.
         */
        final ServerLevel level;
        final ServerLevel sourceLevel;
        final TravelMode mode;
        /**
         * Set only for STAFF travel and null otherwise. managedPermission checks it each tick.
         */
        final CommandSourceStack issuer;
        final String source;
        final String destination;
        /**
         * Start position for the progressive movement check.
         */
        final Vec3 origin;
        final int startedTick;
        /**
         * Null until the channel has finished. loadingStarted is set at the same moment.
         */
        IslandLandingSearch search;
        long loadingStarted;
        boolean committing;
        /**
         * Baselines for the damage check, raised whenever health or absorption increases.
         */
        float lastHealth;
        float lastAbsorption;

        /**
         * The progressive form, which travels within the player's current level.
         */
        PendingTravel(ServerPlayer player, String source, String destination) {
            this(player, source, destination, player.m_284548_(), TravelMode.PROGRESSIVE);
        }

        PendingTravel(ServerPlayer player, String source, String destination,
                      ServerLevel level, TravelMode mode) {
            this(player, source, destination, level, mode, null);
        }

        PendingTravel(ServerPlayer player, String source, String destination,
                      ServerLevel level, TravelMode mode, CommandSourceStack issuer) {
            this.player = player;
            // Recorded so the server tick and stop handlers can skip entries belonging to another
            // server.
            this.server = player.f_8924_;
            this.level = level;
            this.sourceLevel = player.m_284548_();
            this.mode = mode;
            this.issuer = issuer;
            this.source = source;
            this.destination = destination;
            this.origin = player.m_20182_();
            this.startedTick = player.f_8924_.m_129921_();
            this.lastHealth = boundedVital(player.m_21223_());
            this.lastAbsorption = boundedVital(player.m_6103_());
        }
    }
}
