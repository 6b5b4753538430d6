/*
 * Links this mod's crew, island and reputation features to the Mine Mine no Mi mod, mostly through
 * reflection handles resolved once on first use. The initialize method looks up four independent
 * groups of members: crews, stats, Haki and resync. When a group's lookup fails, its remaining
 * handles stay null. The reflective methods check the handles they need, catch reflective and
 * runtime failures, and return an empty, zero or false result instead of throwing. Crew reads fall
 * back to snapshots in CrewPersistenceStore when live crew data is absent or unreadable, and
 * restoreMissingCrews writes such snapshots back into the live data. Create, join, kick and leave
 * post the matching cancellable crew event before changing anything and mark the world data dirty
 * afterwards.
 */
package br.com.zalrerix.ompworld.integration;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandDominionBonusData;
import br.com.zalrerix.ompworld.crew.CrewMemberSnapshot;
import br.com.zalrerix.ompworld.crew.CrewPersistenceStore;
import br.com.zalrerix.ompworld.crew.CrewSnapshot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Static-only holder. The private constructor prevents instances, and all state lives in the
 * static handle fields below.
 */
public final class MineMineNoMiBridge {
    public static final int BASE_DORIKI_LIMIT = 100_000;

    /**
     * Set before any lookup runs, so a failed lookup is never retried and every later call sees
     * the same null handles.
     */
    private static boolean initialized;

    /**
     * Crew handles from the world faction data, the crew class and its member class. A failed
     * lookup leaves that handle and every handle looked up after it in the same try block null.
     */
    private static Method factionsDataGet;
    private static Method getCrews;
    private static Method getCrewWithMember;
    private static Method getCrewByName;
    private static Method getCrewWithCaptain;
    private static Method addCrew;
    private static Method removeCrew;
    private static Method addCrewMember;
    private static Method removeCrewMember;
    private static Method crewGetName;
    private static Method crewSetName;
    private static Method crewGetCaptain;
    private static Method crewGetMembers;
    private static Method crewCreate;
    private static Method crewGetCreationDate;
    private static Method crewAddMemberByUuid;
    private static Method memberGetUuid;
    private static Method memberGetUsername;
    private static Method memberIsCaptain;
    private static Method memberSetCaptain;
    private static Constructor<?> crewConstructor;
    private static Constructor<?> savedCrewConstructor;
    /**
     * Event constructors each take the acting player and the crew; postCrewEvent instantiates and
     * posts them.
     */
    private static Constructor<?> crewCreateEventConstructor;
    private static Constructor<?> crewJoinEventConstructor;
    private static Constructor<?> crewKickEventConstructor;
    private static Constructor<?> crewLeaveEventConstructor;
    /**
     * Private member flag made accessible so that members pending removal can be skipped in
     * lookups, counts and snapshots.
     */
    private static Field memberMarkedForDeletion;

    /**
     * Stats handles; statsGet is chosen by signature scan, so it stays null if no matching static
     * get method exists.
     */
    private static Method statsGet;
    private static Method getDoriki;
    private static Method getBounty;
    private static Method getLoyalty;
    private static Method getHakiRank;
    private static Method joinWorldSync;
    private static Method forceSelectionScreen;
    private static Method validateFaction;
    /**
     * Constants of the Haki type enum, passed as the first argument to the Haki rank lookup.
     */
    private static Object busoshokuType;
    private static Object kenbunshokuType;
    /**
     * Integer.MAX_VALUE marks an ordinal that could not be resolved; hasHakiRankAtLeast returns
     * false for it instead of comparing.
     */
    private static int adeptBusoshokuOrdinal = Integer.MAX_VALUE;
    private static int maxHakiOrdinal = Integer.MAX_VALUE;

    private MineMineNoMiBridge() {}

    /**
     * Resolves the player's crew from live faction data first. It falls back to the persisted
     * store when the crew API is missing, the player is in no live crew, or reflection fails.
     */
    public static Optional<CrewInfo> crewOf(ServerPlayer player) {
        initialize();

        if (factionsDataGet == null) {
            return persistedCrew(player.m_20148_());
        }

        try {
            Object data = factionsDataGet.invoke(null);
            UUID playerId = player.m_20148_();
            Object crew = findCrewWithMember(data, playerId);
            if (crew == null) {
                return persistedCrew(playerId);
            }

            // The player is passed as fallback captain, so a live crew whose captain lookup
            // returns null reports the asking player as its captain.
            return Optional.of(crewInfo(crew, playerId));
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not read Mine Mine no Mi crew", error);
            return persistedCrew(player.m_20148_());
        }
    }

    /**
     * Write operations need all nine of these handles. Individual methods additionally check the
     * optional handles they use, such as event constructors or setName.
     */
    public static boolean crewApiAvailable() {
        initialize();
        return factionsDataGet != null
                && getCrews != null
                && getCrewWithMember != null
                && getCrewByName != null
                && addCrew != null
                && removeCrew != null
                && addCrewMember != null
                && removeCrewMember != null
                && crewConstructor != null;
    }

    /**
     * Unlike crewMemberIds, this has no persisted fallback: a missing API yields empty. The
     * captain id is null when the crew has no captain.
     */
    public static Optional<CrewInfo> crewByName(String name) {
        initialize();
        if (!crewApiAvailable()) {
            return Optional.empty();
        }

        try {
            Object data = data();
            Object crew = findCrewByName(data, name);
            return crew == null ? Optional.empty() : Optional.of(crewInfo(crew, null));
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not find Mine Mine no Mi crew {}", name, error);
            return Optional.empty();
        }
    }

    /**
     * A present empty set means "no such crew" and an empty Optional means "unknown". The empty
     * Optional only arises from the persisted fallback when the store has no crew by that name
     * either.
     */
    public static Optional<Set<UUID>> crewMemberIds(String name) {
        initialize();
        if (name == null || name.isBlank()) {
            // A blank or null name short-circuits to a present empty set without touching live or
            // persisted data.
            return Optional.of(Set.of());
        }
        if (!crewApiAvailable()) {
            return persistedCrewMemberIds(name);
        }

        try {
            Object data = data();
            Object crew = findCrewByName(data, name);
            if (crew == null) {
                return Optional.of(Set.of());
            }

            // Going through crewSnapshot means members marked for deletion are excluded from the
            // id set.
            return Optional.of(memberIds(crewSnapshot(crew)));
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not list members for Mine Mine no Mi crew {}", name, error);
            return persistedCrewMemberIds(name);
        }
    }

    /**
     * Lists live crews with member counts that exclude members marked for deletion. Any failure
     * yields an empty list, never a partial one.
     */
    public static List<CrewInfo> crews() {
        initialize();
        if (!crewApiAvailable()) {
            return List.of();
        }

        try {
            Object data = data();
            List<CrewInfo> result = new ArrayList<>();
            for (Object crew : (List<?>) getCrews.invoke(data)) {
                result.add(crewInfo(crew, null));
            }
            // Case-insensitive ordering, so "alpha" sorts before "Beta".
            result.sort((first, second) -> first.name().compareToIgnoreCase(second.name()));
            return result;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not list Mine Mine no Mi crews", error);
            return List.of();
        }
    }

    /**
     * Captures live crews as persistable snapshots for CrewPersistenceStore and
     * restoreMissingCrews.
     */
    public static List<CrewSnapshot> crewSnapshots() {
        initialize();
        if (!crewApiAvailable()) {
            return List.of();
        }

        try {
            Object data = data();
            List<CrewSnapshot> result = new ArrayList<>();
            for (Object crew : (List<?>) getCrews.invoke(data)) {
                CrewSnapshot snapshot = crewSnapshot(crew);
                // Crews whose members are all marked for deletion are dropped, so they are not
                // saved and later restored.
                if (!snapshot.members().isEmpty()) {
                    result.add(snapshot);
                }
            }
            result.sort((first, second) -> first.name().compareToIgnoreCase(second.name()));
            return result;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not snapshot Mine Mine no Mi crews", error);
            return List.of();
        }
    }

    /**
     * Writes persisted snapshots back into live faction data. Absent crews are rebuilt, and
     * existing ones gain missing members and, if needed, a captain. The count covers crews created
     * plus crews changed; for snapshots A (absent), B (missing one member) and C (identical), it
     * returns 2.
     */
    public static int restoreMissingCrews(List<CrewSnapshot> snapshots) {
        initialize();
        // Restoring needs the saved-crew constructor and add-by-UUID on top of the core API,
        // because crews are rebuilt without live player entities.
        if (!crewApiAvailable() || savedCrewConstructor == null || crewAddMemberByUuid == null) {
            return 0;
        }

        try {
            Object data = data();
            int changed = 0;
            for (CrewSnapshot snapshot : snapshots) {
                // This skip also guarantees createCrewFromSnapshot a non-empty member list, which
                // it relies on for its captain fallback.
                if (snapshot.name() == null || snapshot.name().isBlank() || snapshot.members().isEmpty()) {
                    continue;
                }

                // Matching goes through findCrewByName, so a snapshot named "Red Hair" merges into
                // a live crew named "red_hair" instead of creating a second crew.
                Object existing = findCrewByName(data, snapshot.name());
                if (existing == null) {
                    Object restored = createCrewFromSnapshot(snapshot);
                    if (restored != null) {
                        addCrew.invoke(data, restored);
                        changed++;
                    }
                } else if (mergeCrewMembers(existing, snapshot)) {
                    changed++;
                }
            }

            // Data is only marked dirty when something actually changed, so a no-op restore does
            // not force a save.
            if (changed > 0) {
                markDirty(data);
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not restore Mine Mine no Mi crew snapshots", error);
            return 0;
        }
    }

    /**
     * Creates a live crew led by the captain. It fails when the API or create event is missing,
     * when the captain already belongs to a live or persisted crew, when the name is taken, or
     * when a listener cancels the event.
     */
    public static boolean createCrew(ServerPlayer captain, String crewName) {
        initialize();
        if (!crewApiAvailable() || crewCreateEventConstructor == null || crewCreate == null) {
            return false;
        }

        try {
            Object data = data();
            // The persisted store is checked as well, so a player whose crew exists only in saved
            // snapshots cannot found a second crew.
            if (findCrewWithMember(data, captain.m_20148_()) != null
                    || CrewPersistenceStore.crewForMember(captain.m_20148_()).isPresent()
                    || findCrewByName(data, crewName) != null) {
                return false;
            }

            Object crew = crewConstructor.newInstance(crewName, captain);
            // The event is posted before addCrew, so a cancelling listener leaves faction data
            // untouched.
            if (postCrewEvent(crewCreateEventConstructor, captain, crew)) {
                return false;
            }

            addCrew.invoke(data, crew);
            // The crew is registered first and then initialised with the captain's level.
            crewCreate.invoke(crew, captain.m_9236_());
            markDirty(data);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not create Mine Mine no Mi crew {}", crewName, error);
            return false;
        }
    }

    /**
     * Adds the target to an existing crew. It refuses if the crew is absent, if the target is
     * already in a live or persisted crew, or if the join event is cancelled.
     */
    public static boolean addPlayerToCrew(ServerPlayer target, String crewName) {
        initialize();
        if (!crewApiAvailable() || crewJoinEventConstructor == null) {
            return false;
        }

        try {
            Object data = data();
            Object crew = findCrewByName(data, crewName);
            if (crew == null || findCrewWithMember(data, target.m_20148_()) != null
                    || CrewPersistenceStore.crewForMember(target.m_20148_()).isPresent()) {
                return false;
            }

            if (postCrewEvent(crewJoinEventConstructor, target, crew)) {
                return false;
            }

            addCrewMember.invoke(data, crew, target, true);
            markDirty(data);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not add {} to Mine Mine no Mi crew {}", target.m_36316_().getName(), crewName, error);
            return false;
        }
    }

    /**
     * Removes the target from whatever live crew holds them. The kicked flag only selects which
     * cancellable event is posted; the removal call is the same for both.
     */
    public static boolean removePlayerFromCrew(ServerPlayer target, boolean kicked) {
        initialize();
        if (!crewApiAvailable()) {
            return false;
        }

        Constructor<?> constructor = kicked ? crewKickEventConstructor : crewLeaveEventConstructor;
        if (constructor == null) {
            return false;
        }

        try {
            Object data = data();
            Object crew = findCrewWithMember(data, target.m_20148_());
            if (crew == null) {
                return false;
            }

            if (postCrewEvent(constructor, target, crew)) {
                return false;
            }

            // The removal takes the target's level and UUID rather than the entity itself.
            removeCrewMember.invoke(data, target.m_9236_(), crew, target.m_20148_());
            markDirty(data);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not remove {} from Mine Mine no Mi crew", target.m_36316_().getName(), error);
            return false;
        }
    }

    /**
     * Renames a live crew. No event is posted for a rename.
     */
    public static boolean renameCrew(String oldName, String newName) {
        initialize();
        if (!crewApiAvailable() || crewSetName == null) {
            return false;
        }

        try {
            Object data = data();
            Object crew = findCrewByName(data, oldName);
            // Both lookups normalize names, so a rename that changes only letter case or spaces
            // versus underscores finds the same crew as taken and is refused.
            if (crew == null || findCrewByName(data, newName) != null) {
                return false;
            }

            crewSetName.invoke(crew, newName);
            markDirty(data);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not rename Mine Mine no Mi crew {} to {}", oldName, newName, error);
            return false;
        }
    }

    /**
     * Removes the crew outright. Unlike create, join, kick and leave, no cancellable event is
     * posted first.
     */
    public static boolean disbandCrew(String crewName) {
        initialize();
        if (!crewApiAvailable()) {
            return false;
        }

        try {
            Object data = data();
            Object crew = findCrewByName(data, crewName);
            if (crew == null) {
                return false;
            }

            removeCrew.invoke(data, crew);
            markDirty(data);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not disband Mine Mine no Mi crew {}", crewName, error);
            return false;
        }
    }

    /**
     * Combines Doriki, bounty and loyalty into a bonus capped at 3.0. Doriki 5,000, bounty 500,000
     * and loyalty 50 give 1.0 + 0.5 + 0.5 = 2.0. Doriki 10,000 with bounty 2,000,000 gives 4.0,
     * which is capped to 3.0.
     */
    public static double reputationBonus(ServerPlayer player) {
        initialize();
        if (statsGet == null) {
            return 0.0D;
        }

        try {
            Object stats = statsGet.invoke(null, player);
            // The stats getter returns an Optional; an entity without the capability scores zero.
            if (!(stats instanceof Optional<?> optional) || optional.isEmpty()) {
                return 0.0D;
            }

            Object data = optional.get();
            double doriki = currentDoriki(data);
            // Only statsGet is null-checked. A missing bounty or loyalty handle ends in a caught
            // runtime exception and a zero result.
            long bounty = ((Number) getBounty.invoke(data)).longValue();
            double loyalty = ((Number) getLoyalty.invoke(data)).doubleValue();

            return Math.min(3.0D, (doriki / 5_000.0D) + (bounty / 1_000_000.0D) + (loyalty / 100.0D));
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not read Mine Mine no Mi reputation stats", error);
            return 0.0D;
        }
    }

    /**
     * Succeeds when the Busoshoku rank ordinal is at least that of ADEPT.
     */
    public static boolean hasAdeptBusoshoku(ServerPlayer player) {
        initialize();
        return hasHakiRankAtLeast(player, busoshokuType, adeptBusoshokuOrdinal, "Busoshoku");
    }

    /**
     * Returns current Doriki as a fraction of the player's effective limit, clamped to 0..1. For
     * example, 30,000 Doriki against a 100,000 base plus 20,000 island bonus gives 0.25.
     */
    public static double dorikiProgress(ServerPlayer player) {
        initialize();
        if (statsGet == null || getDoriki == null) {
            return 0.0D;
        }

        try {
            Object stats = statsGet.invoke(null, player);
            if (!(stats instanceof Optional<?> optional) || optional.isEmpty()) {
                return 0.0D;
            }

            double limit = effectiveDorikiLimit(player);
            // Guards the division below; a zero or negative configured limit reports no progress.
            if (limit <= 0.0D) {
                return 0.0D;
            }
            return Math.max(0.0D, Math.min(1.0D, currentDoriki(optional.get()) / limit));
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not read Mine Mine no Mi Doriki progress", error);
            return 0.0D;
        }
    }

    /**
     * Reads the live configured limit from the mod's server config.
     */
    public static int baseDorikiLimit() {
        return ServerConfig.getDorikiLimit();
    }

    /**
     * Adds the island dominion bonus for this player when claims are enabled in the player's
     * level. For example, a 100,000 base plus a 15,000 bonus gives 115,000. A null player gets the
     * base limit.
     */
    public static int effectiveDorikiLimit(ServerPlayer player) {
        int base = baseDorikiLimit();
        if (player == null || !IslandAccess.claimsEnabled(player.m_284548_())) {
            return base;
        }

        return base + IslandDominionBonusData.get(player.m_284548_()).dorikiLimitBonus(player.m_20148_());
    }

    /**
     * Reads the player's Doriki from the Mine Mine no Mi stats capability. Returns {@code 0} for a null
     * player or one without stats.
     */
    public static double currentDoriki(ServerPlayer player) {
        if (player == null) return 0.0D;
        // Uses the directly linked capability API rather than the reflective handles, so it does
        // not depend on initialize having found the stats classes.
        return EntityStatsCapability.get(player).map(IEntityStats::getDoriki).orElse(0.0D);
    }

    /**
     * Applies a Doriki delta and, when it was applied, synchronizes the stats capability to the player.
     */
    public static boolean applyDorikiDelta(ServerPlayer player, double delta) {
        // A null player or zero delta is reported as success because there is nothing to change.
        if (player == null || delta == 0.0D) {
            return true;
        }

        Optional<IEntityStats> stats = EntityStatsCapability.get(player);
        if (stats.isEmpty()) {
            return false;
        }

        try {
            // The change is tagged as a command source. The sync packet is sent only when the
            // stats report the delta as applied, so rejected changes cause no network traffic.
            boolean applied = stats.get().alterDoriki(delta, StatChangeSource.COMMAND);
            if (applied) {
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player, stats.get()), player);
            }
            return applied;
        } catch (RuntimeException error) {
            OmpWorld.LOGGER.warn("Could not apply island Doriki delta {} to {}.", delta, player.m_36316_().getName(), error);
            return false;
        }
    }

    /**
     * The maximum is the last constant of the rank enum, so this needs the highest rank exactly.
     */
    public static boolean hasMaxBusoshoku(ServerPlayer player) {
        initialize();
        return hasHakiRankAtLeast(player, busoshokuType, maxHakiOrdinal, "Busoshoku");
    }

    public static boolean hasMaxKenbunshoku(ServerPlayer player) {
        initialize();
        return hasHakiRankAtLeast(player, kenbunshokuType, maxHakiOrdinal, "Kenbunshoku");
    }

    /**
     * Compares enum ordinals, so it assumes the rank enum is declared from lowest to highest. With
     * a required ordinal of 2, a rank with ordinal 3 passes and one with ordinal 1 fails.
     */
    private static boolean hasHakiRankAtLeast(ServerPlayer player, Object hakiType, int requiredOrdinal, String label) {
        initialize();
        if (getHakiRank == null || hakiType == null || requiredOrdinal == Integer.MAX_VALUE) {
            return false;
        }

        try {
            Object rank = getHakiRank.invoke(null, hakiType, player);
            // A null or non-enum result counts as not meeting the rank.
            if (!(rank instanceof Enum<?> hakiRank)) {
                return false;
            }
            return hakiRank.ordinal() >= requiredOrdinal;
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not read Mine Mine no Mi {} Haki rank", label, error);
            return false;
        }
    }

    /**
     * Re-runs the mod's join-world sync for the player. The selection-screen and faction checks
     * follow only if their handles were found.
     */
    public static void resyncCharacterData(ServerPlayer player) {
        initialize();
        if (joinWorldSync == null) {
            return;
        }

        try {
            joinWorldSync.invoke(null, player);
            // These two are optional because their lookup happens after joinWorldSync in the same
            // try block and can fail independently of it.
            if (forceSelectionScreen != null) {
                forceSelectionScreen.invoke(null, player);
            }
            if (validateFaction != null) {
                validateFaction.invoke(null, player);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            OmpWorld.LOGGER.debug("Could not resync Mine Mine no Mi character data for {}", player.m_36316_().getName(), error);
        }
    }

    /**
     * Logs registry ids from the mineminenomi namespace whose path contains any marker word. Each
     * list is sorted, capped at 80 entries and comma-joined, with a fixed message when nothing
     * matches. It reads only registries and needs no reflection handles.
     */
    public static void logPotentialGriefSources() {
        // Matching is by substring, so a marker also hits longer words, for example "ice" inside
        // any path containing "slice".
        List<String> markers = List.of("fire", "flame", "lava", "magma", "explosion", "bomb", "quake", "meteor", "ice", "snow", "poison", "gas", "room", "candle", "dark");
        String entities = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(id -> "mineminenomi".equals(id.m_135827_()))
                .filter(id -> containsAny(id, markers))
                .map(ResourceLocation::toString)
                .sorted()
                .limit(80)
                .reduce((first, second) -> first + ", " + second)
                .orElse("nenhuma entidade suspeita registrada");
        String items = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> "mineminenomi".equals(id.m_135827_()))
                .filter(id -> containsAny(id, markers))
                .map(ResourceLocation::toString)
                .sorted()
                .limit(80)
                .reduce((first, second) -> first + ", " + second)
                .orElse("nenhum item suspeito registrado");

        OmpWorld.LOGGER.info("Mine Mine no Mi grief scan - entidades: {}", entities);
        OmpWorld.LOGGER.info("Mine Mine no Mi grief scan - itens: {}", items);
    }

    /**
     * Resolves all reflection handles once. Each of the four try blocks fails independently, so a
     * missing stats API does not disable crews.
     */
    private static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        try {
            Class<?> factionsData = Class.forName("xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData");
            factionsDataGet = factionsData.getMethod("get");
            getCrews = factionsData.getMethod("getCrews");
            getCrewWithMember = factionsData.getMethod("getCrewWithMember", UUID.class);
            getCrewByName = factionsData.getMethod("getCrewByName", String.class);
            getCrewWithCaptain = factionsData.getMethod("getCrewWithCaptain", UUID.class);

            Class<?> crew = Class.forName("xyz.pixelatedw.mineminenomi.api.crew.Crew");
            addCrew = factionsData.getMethod("addCrew", crew);
            removeCrew = factionsData.getMethod("removeCrew", crew);
            addCrewMember = factionsData.getMethod("addCrewMember", crew, LivingEntity.class, boolean.class);
            removeCrewMember = factionsData.getMethod("removeCrewMember", Level.class, crew, UUID.class);
            crewConstructor = crew.getConstructor(String.class, LivingEntity.class);
            savedCrewConstructor = crew.getConstructor(String.class, UUID.class, String.class, long.class);
            crewGetName = crew.getMethod("getName");
            crewSetName = crew.getMethod("setName", String.class);
            crewGetCaptain = crew.getMethod("getCaptain");
            crewGetMembers = crew.getMethod("getMembers");
            crewCreate = crew.getMethod("create", Level.class);
            crewGetCreationDate = crew.getMethod("getCreationDate");
            crewAddMemberByUuid = crew.getMethod("addMember", UUID.class, String.class);

            Class<?> member = Class.forName("xyz.pixelatedw.mineminenomi.api.crew.Crew$Member");
            memberGetUuid = member.getMethod("getUUID");
            memberGetUsername = member.getMethod("getUsername");
            memberIsCaptain = member.getMethod("isCaptain");
            memberSetCaptain = member.getMethod("setIsCaptain", boolean.class);
            // The field is private, so it is looked up as declared and made accessible before
            // markedForDeletion can read it.
            memberMarkedForDeletion = member.getDeclaredField("markedForDeletion");
            memberMarkedForDeletion.setAccessible(true);

            Class<?> createEvent = Class.forName("xyz.pixelatedw.mineminenomi.api.events.entity.CrewEvent$Create");
            Class<?> joinEvent = Class.forName("xyz.pixelatedw.mineminenomi.api.events.entity.CrewEvent$Join");
            Class<?> kickEvent = Class.forName("xyz.pixelatedw.mineminenomi.api.events.entity.CrewEvent$Kick");
            Class<?> leaveEvent = Class.forName("xyz.pixelatedw.mineminenomi.api.events.entity.CrewEvent$Leave");
            crewCreateEventConstructor = createEvent.getConstructor(Player.class, crew);
            crewJoinEventConstructor = joinEvent.getConstructor(Player.class, crew);
            crewKickEventConstructor = kickEvent.getConstructor(Player.class, crew);
            crewLeaveEventConstructor = leaveEvent.getConstructor(Player.class, crew);
        } catch (ReflectiveOperationException error) {
            OmpWorld.LOGGER.warn("Mine Mine no Mi crew API not found; island claims need crews to score.");
        }

        try {
            Class<?> statsCapability = Class.forName("xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability");
            // The first public static single-argument get whose parameter accepts a LivingEntity
            // is taken. A player can then be passed to it.
            for (Method method : statsCapability.getMethods()) {
                if (method.getName().equals("get") && method.getParameterCount() == 1 && Modifier.isStatic(method.getModifiers())
                        && method.getParameterTypes()[0].isAssignableFrom(LivingEntity.class)) {
                    statsGet = method;
                    break;
                }
            }

            Class<?> entityStats = Class.forName("xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats");
            getDoriki = entityStats.getMethod("getDoriki");
            getBounty = entityStats.getMethod("getBounty");
            getLoyalty = entityStats.getMethod("getLoyalty");
        } catch (ReflectiveOperationException error) {
            OmpWorld.LOGGER.warn("Mine Mine no Mi stats API not found; reputation bonus disabled.");
        }

        try {
            Class<?> hakiHelper = Class.forName("xyz.pixelatedw.mineminenomi.abilities.haki.HakiHelper");
            Class<?> hakiType = Class.forName("xyz.pixelatedw.mineminenomi.api.enums.HakiType");
            Class<?> hakiRank = Class.forName("xyz.pixelatedw.mineminenomi.api.enums.HakiRank");
            getHakiRank = hakiHelper.getMethod("getHakiRank", hakiType, LivingEntity.class);
            // Enum.valueOf throws IllegalArgumentException for an absent constant, which is why
            // the catch below includes it.
            busoshokuType = Enum.valueOf(hakiType.asSubclass(Enum.class), "BUSOSHOKU");
            kenbunshokuType = Enum.valueOf(hakiType.asSubclass(Enum.class), "KENBUNSHOKU");
            adeptBusoshokuOrdinal = Enum.valueOf(hakiRank.asSubclass(Enum.class), "ADEPT").ordinal();
            Enum<?>[] ranks = hakiRank.asSubclass(Enum.class).getEnumConstants();
            // For an enum of five ranks this is 4, the ordinal of the last constant.
            maxHakiOrdinal = ranks.length - 1;
        } catch (ReflectiveOperationException | IllegalArgumentException error) {
            OmpWorld.LOGGER.warn("Mine Mine no Mi Haki API not found; Red Line Haki gate disabled.");
        }

        try {
            Class<?> syncHandler = Class.forName("xyz.pixelatedw.mineminenomi.handlers.entity.SyncHandler");
            joinWorldSync = syncHandler.getMethod("joinWorldSync", Player.class);

            Class<?> validationHandler = Class.forName("xyz.pixelatedw.mineminenomi.handlers.ability.ValidationHandler");
            forceSelectionScreen = validationHandler.getMethod("forceSelectionScreen", Player.class);
            validateFaction = validationHandler.getMethod("validateFaction", Player.class);
        } catch (ReflectiveOperationException error) {
            OmpWorld.LOGGER.warn("Mine Mine no Mi sync API not found; delayed character resync disabled.");
        }
    }

    /**
     * Tests only the id's path, not its namespace, against each marker.
     */
    private static boolean containsAny(ResourceLocation id, List<String> markers) {
        String path = id.m_135815_();
        for (String marker : markers) {
            if (path.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers must have confirmed crewApiAvailable, since a null handle here throws.
     */
    private static Object data() throws ReflectiveOperationException {
        return factionsDataGet.invoke(null);
    }

    /**
     * Reflective counterpart of the public currentDoriki, taking the raw stats object from the
     * reflective getter.
     */
    private static double currentDoriki(Object stats) throws ReflectiveOperationException {
        return ((Number) getDoriki.invoke(stats)).doubleValue();
    }

    /**
     * Tries the mod's own lookup first, then scans all crews comparing normalized names. So "Red
     * Hair" also finds a crew stored as "red_hair".
     */
    private static Object findCrewByName(Object data, String name) throws ReflectiveOperationException {
        Object direct = getCrewByName.invoke(data, name);
        if (direct != null) {
            return direct;
        }

        String normalized = normalizeCrew(name);
        for (Object crew : (List<?>) getCrews.invoke(data)) {
            String crewName = String.valueOf(crewGetName.invoke(crew));
            if (normalizeCrew(crewName).equals(normalized)) {
                return crew;
            }
        }

        return null;
    }

    /**
     * Uses the mod's member lookup when present. It then falls back to scanning every crew's
     * members by UUID, skipping those marked for deletion. A null id finds nothing.
     */
    private static Object findCrewWithMember(Object data, UUID playerId) throws ReflectiveOperationException {
        if (playerId == null) {
            return null;
        }

        if (getCrewWithMember != null) {
            Object direct = getCrewWithMember.invoke(data, playerId);
            if (direct != null) {
                return direct;
            }
        }

        // The scan needs the crew list, member list and member UUID handles; without any one of
        // them the search gives up.
        if (getCrews == null || crewGetMembers == null || memberGetUuid == null) {
            return null;
        }

        Object crews = getCrews.invoke(data);
        if (!(crews instanceof List<?> crewList)) {
            return null;
        }

        for (Object crew : crewList) {
            Object members = crewGetMembers.invoke(crew);
            if (!(members instanceof List<?> memberList)) {
                continue;
            }

            for (Object member : memberList) {
                if (markedForDeletion(member)) {
                    continue;
                }

                if (playerId.equals(memberGetUuid.invoke(member))) {
                    return crew;
                }
            }
        }

        return null;
    }

    /**
     * Builds a CrewInfo from a live crew. The member count skips members marked for deletion, and
     * the captain comes from the crew or else from fallbackCaptain.
     */
    private static CrewInfo crewInfo(Object crew, UUID fallbackCaptain) throws ReflectiveOperationException {
        String name = String.valueOf(crewGetName.invoke(crew));
        Object captain = crewGetCaptain.invoke(crew);
        UUID captainId = captain == null ? fallbackCaptain : (UUID) memberGetUuid.invoke(captain);
        int members = 0;

        Object memberList = crewGetMembers.invoke(crew);
        if (memberList instanceof List<?> list) {
            for (Object member : list) {
                if (!markedForDeletion(member)) {
                    members++;
                }
            }
        }

        return new CrewInfo(name, captainId, members);
    }

    /**
     * Builds a CrewInfo from a persisted snapshot, counting only members with a UUID. For members
     * [A, B captain, C captain] the count is 3 and the captain is C, because later flagged members
     * overwrite earlier ones.
     */
    private static CrewInfo crewInfo(CrewSnapshot snapshot) {
        UUID captain = null;
        int members = 0;
        for (CrewMemberSnapshot member : snapshot.members()) {
            if (member.uuid() == null) {
                continue;
            }
            members++;
            if (member.captain()) {
                captain = member.uuid();
            }
        }
        // With no flagged captain, the first listed member is used, even if that member has no
        // UUID.
        if (captain == null && !snapshot.members().isEmpty()) {
            captain = snapshot.members().get(0).uuid();
        }
        return new CrewInfo(snapshot.name(), captain, members);
    }

    private static Optional<CrewInfo> persistedCrew(UUID playerId) {
        return CrewPersistenceStore.crewForMember(playerId).map(MineMineNoMiBridge::crewInfo);
    }

    private static Optional<Set<UUID>> persistedCrewMemberIds(String name) {
        return CrewPersistenceStore.crewByName(name).map(MineMineNoMiBridge::memberIds);
    }

    /**
     * A null snapshot yields an empty set. Null UUIDs are skipped, and repeated UUIDs collapse
     * into one entry.
     */
    private static Set<UUID> memberIds(CrewSnapshot snapshot) {
        Set<UUID> ids = new HashSet<>();
        if (snapshot != null) {
            for (CrewMemberSnapshot member : snapshot.members()) {
                if (member.uuid() != null) {
                    ids.add(member.uuid());
                }
            }
        }
        return ids;
    }

    /**
     * Captures a live crew as a persistable snapshot, leaving out members marked for deletion.
     */
    private static CrewSnapshot crewSnapshot(Object crew) throws ReflectiveOperationException {
        String name = String.valueOf(crewGetName.invoke(crew));
        // A missing creation-date getter stores 0, which createCrewFromSnapshot later replaces
        // with the current time.
        long creationDate = crewGetCreationDate == null ? 0L : ((Number) crewGetCreationDate.invoke(crew)).longValue();
        List<CrewMemberSnapshot> members = new ArrayList<>();
        Object memberList = crewGetMembers.invoke(crew);
        if (memberList instanceof List<?> list) {
            for (Object member : list) {
                if (markedForDeletion(member)) {
                    continue;
                }
                UUID uuid = (UUID) memberGetUuid.invoke(member);
                // String.valueOf turns a null username into the text "null" rather than failing.
                String username = String.valueOf(memberGetUsername.invoke(member));
                // Without the isCaptain handle every member is recorded as a non-captain.
                boolean captain = memberIsCaptain != null && Boolean.TRUE.equals(memberIsCaptain.invoke(member));
                members.add(new CrewMemberSnapshot(uuid, username, captain));
            }
        }
        return new CrewSnapshot(name, creationDate, members);
    }

    /**
     * Rebuilds a live crew from a snapshot with a non-empty member list. The first member flagged
     * captain leads; if none is flagged, the first member leads.
     */
    private static Object createCrewFromSnapshot(CrewSnapshot snapshot) throws ReflectiveOperationException {
        CrewMemberSnapshot captain = snapshot.members().stream()
                .filter(CrewMemberSnapshot::captain)
                .findFirst()
                .orElse(snapshot.members().get(0));
        // A missing or zero date becomes the current time in whole seconds: milliseconds divided
        // by 1,000.
        long creationDate = snapshot.creationDate() > 0L ? snapshot.creationDate() : System.currentTimeMillis() / 1_000L;
        Object crew = savedCrewConstructor.newInstance(snapshot.name(), captain.uuid(), usernameOrUuid(captain), creationDate);
        Set<UUID> added = new HashSet<>();
        // The captain is pre-seeded so the loop does not add them again; Set.add returning false
        // also skips duplicate UUIDs.
        added.add(captain.uuid());
        for (CrewMemberSnapshot member : snapshot.members()) {
            if (member.uuid() != null && added.add(member.uuid())) {
                Object restoredMember = crewAddMemberByUuid.invoke(crew, member.uuid(), usernameOrUuid(member));
                // Further members flagged captain in the snapshot are flagged again on the rebuilt
                // crew, on top of the constructor's captain.
                if (member.captain() && memberSetCaptain != null) {
                    memberSetCaptain.invoke(restoredMember, true);
                }
            }
        }
        // Initialisation needs a level from the running server, so it is skipped when no server is
        // running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && crewCreate != null) {
            crewCreate.invoke(crew, server.m_129783_());
        }
        return crew;
    }

    /**
     * Adds snapshot members missing from a live crew. If the live crew has no captain, it also
     * promotes the snapshot's captain. Live {A captain, B} with snapshot {A, B, C} gains C and
     * keeps A as captain. Live {B} with snapshot {B captain} makes B captain. Both return true.
     */
    private static boolean mergeCrewMembers(Object crew, CrewSnapshot snapshot) throws ReflectiveOperationException {
        // Only members not marked for deletion are indexed, so a snapshot member pending deletion
        // is added again as a fresh member.
        Map<UUID, Object> byUuid = new HashMap<>();
        boolean hasCaptain = false;
        Object memberList = crewGetMembers.invoke(crew);
        if (memberList instanceof List<?> list) {
            for (Object member : list) {
                if (markedForDeletion(member)) {
                    continue;
                }
                UUID uuid = (UUID) memberGetUuid.invoke(member);
                byUuid.put(uuid, member);
                if (memberIsCaptain != null && Boolean.TRUE.equals(memberIsCaptain.invoke(member))) {
                    hasCaptain = true;
                }
            }
        }

        boolean changed = false;
        Object snapshotCaptain = null;
        for (CrewMemberSnapshot member : snapshot.members()) {
            if (member.uuid() == null) {
                continue;
            }
            Object existing = byUuid.get(member.uuid());
            if (existing == null) {
                existing = crewAddMemberByUuid.invoke(crew, member.uuid(), usernameOrUuid(member));
                byUuid.put(member.uuid(), existing);
                changed = true;
            }
            // When several snapshot members are flagged, the last one is promoted.
            if (member.captain()) {
                snapshotCaptain = existing;
            }
        }
        // A live captain is never replaced; the snapshot's captain only fills a gap.
        if (!hasCaptain && snapshotCaptain != null && memberSetCaptain != null) {
            memberSetCaptain.invoke(snapshotCaptain, true);
            changed = true;
        }
        return changed;
    }

    /**
     * Without the field handle, or if it cannot be read, every member is treated as live.
     */
    private static boolean markedForDeletion(Object member) {
        if (memberMarkedForDeletion == null) {
            return false;
        }

        try {
            return memberMarkedForDeletion.getBoolean(member);
        } catch (IllegalAccessException error) {
            return false;
        }
    }

    /**
     * A null or blank username falls back to the UUID string, so restored members always get a
     * display name.
     */
    private static String usernameOrUuid(CrewMemberSnapshot member) {
        return member.username() != null && !member.username().isBlank()
                ? member.username()
                : member.uuid().toString();
    }

    /**
     * Returns true when the event was cancelled, following Forge's post contract. Callers treat
     * true as a veto.
     */
    private static boolean postCrewEvent(Constructor<?> constructor, ServerPlayer player, Object crew) throws ReflectiveOperationException {
        Object event = constructor.newInstance(player, crew);
        return MinecraftForge.EVENT_BUS.post((Event) event);
    }

    /**
     * Tries the two method names in order and stops at the first call that succeeds. If neither
     * exists, nothing happens and no error is logged.
     */
    private static void markDirty(Object data) {
        for (String name : List.of("setDirty", "m_77762_")) {
            try {
                data.getClass().getMethod(name).invoke(data);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Lower-cases with the root locale and turns spaces into underscores, so "Red Hair" and
     * "red_hair" both become "red_hair". Null becomes an empty string.
     */
    private static String normalizeCrew(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
