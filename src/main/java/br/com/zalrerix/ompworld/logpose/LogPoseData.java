/*
 * Keeps a per-player, per-island Log Pose record in world saved data: recognized and physically
 * visited islands, residence time, a travel cooldown, the chosen destination, and one Mission per
 * island with task progress and suggested routes. Game events enter through visit, addProgress,
 * reachSurveyPoint, checkWrittenBook, synchronize and recordArrival, which update a Mission and
 * pass it through completeIfReady. Arrival also reveals a frontier of route islands chosen by
 * LogPoseRoutePlanner and marks them recognized, which is what selectDestination later requires.
 * All state sits in the players map, which load and m_7176_ translate to and from a list of tagged
 * entries keyed by player id.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

public final class LogPoseData extends SavedData {
    /**
     * Key under which get stores and finds this data.
     */
    private static final String DATA_NAME = "ompworld_log_pose";
    /**
     * One PlayerLog per player, created lazily by log(), so even read methods that go through
     * log() add an empty entry for an unknown player.
     */
    private final Map<UUID, PlayerLog> players = new HashMap<>();

    /**
     * Uses load when stored data exists and the no-argument constructor otherwise, both under
     * DATA_NAME.
     */
    public static LogPoseData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
            .m_164861_(LogPoseData::load, LogPoseData::new, DATA_NAME);
    }

    public static LogPoseData load(CompoundTag tag) {
        LogPoseData data = new LogPoseData();
        // Entries without an id are skipped at the next check, so a damaged entry drops only that
        // player's log.
        ListTag entries = tag.m_128437_("players", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("id")) data.players.put(entry.m_128342_("id"), PlayerLog.load(entry));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        players.forEach((id, log) -> {
            CompoundTag entry = log.save();
            entry.m_128362_("id", id);
            entries.add(entry);
        });
        tag.m_128365_("players", entries);
        return tag;
    }

    /**
     * Records that the player is at an island and reports whether this is a first visit, whether
     * the current island changed, and the mission's task and completion state.
     */
    public VisitResult visit(ServerPlayer player, IslandDefinition island) {
        PlayerLog log = log(player.m_20148_());
        // True when the island was not recognized before; a later baseline check can also force it
        // true.
        boolean firstVisit = log.recognized.add(island.id());
        boolean islandChanged = !island.id().equals(log.currentIsland);
        log.currentIsland = island.id();
        Mission mission = log.missions.computeIfAbsent(island.id(), ignored -> new Mission());
        // A negative baseline means this mission has never sampled the written-book count;
        // sampling now means books already carried never count toward WRITE_BOOK.
        if (mission.writtenBookBaseline < 0) {
            mission.writtenBookBaseline = writtenBookCount(player);
            firstVisit = true;
        }
        // A full arrival, with frontier reveal, is recorded only when the locator says the player
        // has landed on this same island, not just when visit is called for it.
        if (LogPoseLocator.landedIsland(player).filter(local -> local.id().equals(island.id())).isPresent()) {
            recordArrival(player.m_284548_().m_7328_(), player.m_20148_(), island);
        }
        // progressChanged is false here, so routeResult.changed() is true only when this call
        // completes the mission.
        ProgressResult routeResult = completeIfReady(player.m_284548_(), island, log, mission, false);
        if (firstVisit || islandChanged || routeResult.changed()) m_77762_();
        return new VisitResult(firstVisit, islandChanged, mission.completedTaskCount(),
            mission.completed, routeResult.routesUnlocked());
    }

    /**
     * Ignores zero or negative amounts and clamps progress to the task target, e.g. target 5, old
     * 4, amount 3 gives next 5; a further call then gives next == old and returns NONE.
     */
    public ProgressResult addProgress(ServerPlayer player, IslandDefinition island, LogPoseTask task, int amount) {
        if (amount <= 0) return ProgressResult.NONE;
        PlayerLog log = log(player.m_20148_());
        log.recognized.add(island.id());
        log.currentIsland = island.id();
        Mission mission = log.missions.computeIfAbsent(island.id(), ignored -> new Mission());
        int old = mission.progress(task);
        int next = Math.min(task.target(), old + amount);
        if (next == old) return ProgressResult.NONE;
        mission.setProgress(task, next);
        ProgressResult result = completeIfReady(player.m_284548_(), island, log, mission, true);
        m_77762_();
        // withChanged forces changed to true, since progress did move even when the mission did
        // not complete.
        return result.withChanged();
    }

    public ProgressResult reachSurveyPoint(ServerPlayer player, IslandDefinition island, int pointIndex) {
        // Each survey point maps to one bit, so only indexes from 0 up to SURVEY's target are
        // accepted.
        if (pointIndex < 0 || pointIndex >= LogPoseTask.SURVEY.target()) return ProgressResult.NONE;
        PlayerLog log = log(player.m_20148_());
        log.recognized.add(island.id());
        log.currentIsland = island.id();
        Mission mission = log.missions.computeIfAbsent(island.id(), ignored -> new Mission());
        // For pointIndex 2 the bit is 4; reaching the same point again finds the bit set and
        // returns NONE, so repeats never add progress.
        int bit = 1 << pointIndex;
        if ((mission.surveyMask & bit) != 0) return ProgressResult.NONE;
        mission.surveyMask |= bit;
        // Survey progress is the number of distinct points reached, e.g. mask 0b1011 gives 3.
        mission.setProgress(LogPoseTask.SURVEY, Integer.bitCount(mission.surveyMask));
        ProgressResult result = completeIfReady(player.m_284548_(), island, log, mission, true);
        m_77762_();
        return result.withChanged();
    }

    /**
     * Credits WRITE_BOOK once when the player holds more written books than the mission's
     * baseline.
     */
    public ProgressResult checkWrittenBook(ServerPlayer player, IslandDefinition island) {
        PlayerLog log = log(player.m_20148_());
        Mission mission = log.missions.computeIfAbsent(island.id(), ignored -> new Mission());
        int count = writtenBookCount(player);
        // The first check only samples the baseline and returns NONE, even if the player already
        // holds books.
        if (mission.writtenBookBaseline < 0) {
            mission.writtenBookBaseline = count;
            m_77762_();
            return ProgressResult.NONE;
        }
        // Also stops once WRITE_BOOK has any progress, so the task is credited at most once per
        // mission.
        if (count <= mission.writtenBookBaseline || mission.progress(LogPoseTask.WRITE_BOOK) > 0) {
            return ProgressResult.NONE;
        }
        // Raising the baseline first means, e.g. baseline 2 and count 3, that the next check needs
        // a fourth book before count exceeds it again.
        mission.writtenBookBaseline = count;
        return addProgress(player, island, LogPoseTask.WRITE_BOOK, 1);
    }

    /**
     * Unlike most methods here, this and missionView read through mission(), so querying an
     * unknown player or island creates nothing.
     */
    public int surveyMask(UUID playerId, String islandId) {
        Mission mission = mission(playerId, islandId);
        return mission == null ? 0 : mission.surveyMask;
    }

    public MissionView missionView(UUID playerId, String islandId) {
        Mission mission = mission(playerId, islandId);
        return mission == null ? MissionView.EMPTY : mission.view();
    }

    public Set<String> recognized(UUID playerId) { return Set.copyOf(log(playerId).recognized); }
    /**
     * Looks up the map directly, so an unknown player gets an empty set without an entry being
     * created.
     */
    public Set<String> visited(UUID playerId) {
        PlayerLog log = players.get(playerId);
        return log == null ? Set.of() : Set.copyOf(log.visited);
    }
    /**
     * Uses |= so both sets are updated even when the first add already changed something.
     */
    public void markPhysicalVisit(UUID playerId, String islandId) {
        PlayerLog log = log(playerId);
        boolean changed = log.visited.add(islandId);
        changed |= log.recognized.add(islandId);
        if (changed) m_77762_();
    }
    public long residenceTicks(UUID playerId, String islandId) {
        PlayerLog log = players.get(playerId);
        return log == null ? 0L : log.residence.getOrDefault(islandId, 0L);
    }
    /**
     * Accepts only 1 to 10 ticks per call and caps the total at 72_000, e.g. 71_995 plus 10 stores
     * 72_000; at the cap next equals previous and nothing is stored.
     */
    public void addResidenceTicks(UUID playerId, String islandId, int ticks) {
        if (ticks <= 0 || ticks > 10) return;
        PlayerLog log = log(playerId);
        long previous = log.residence.getOrDefault(islandId, 0L);
        long next = Math.min(72_000L, previous + ticks);
        if (next != previous) {
            log.residence.put(islandId, next);
            m_77762_();
        }
    }
    public long cooldownTicks(UUID playerId) {
        PlayerLog log = players.get(playerId);
        return log == null ? 0L : log.cooldownTicks;
    }
    public void setCooldownTicks(UUID playerId, long ticks) {
        PlayerLog log = log(playerId);
        // The cooldown is clamped to the range 0 to COOLDOWN_TICKS.
        long bounded = Math.max(0L, Math.min(LogPoseTravelPolicy.COOLDOWN_TICKS, ticks));
        // Stores and calls m_77762_ only when the clamped value differs from the current one.
        if (log.cooldownTicks != bounded) {
            log.cooldownTicks = bounded;
            m_77762_();
        }
    }
    /**
     * Symmetric: either island's mission may hold the link, in its routes or its legacy
     * connections; an island is never connected to itself.
     */
    public boolean connected(UUID playerId, String sourceId, String targetId) {
        if (sourceId.equals(targetId)) return false;
        return hasConnection(mission(playerId, sourceId), targetId)
            || hasConnection(mission(playerId, targetId), sourceId);
    }

    /**
     * A missing mission counts as no connection.
     */
    private static boolean hasConnection(Mission mission, String id) {
        return mission != null && (mission.routes.contains(id) || mission.legacyConnections.contains(id));
    }
    /**
     * Collects islands whose mission is flagged completed, whether by tasks or by synchronize.
     */
    public Set<String> completed(UUID playerId) {
        Set<String> completed = new HashSet<>();
        log(playerId).missions.forEach((island, mission) -> {
            if (mission.completed) completed.add(island);
        });
        return Set.copyOf(completed);
    }

    public List<String> routes(UUID playerId, String islandId) {
        Mission mission = mission(playerId, islandId);
        return mission == null ? List.of() : List.copyOf(mission.routes);
    }

    /**
     * Returns the mission's routes, first repairing a mission that already has routes but has not
     * passed the ocean-route check.
     */
    public List<String> suggestedRoutes(long seed, UUID playerId, String islandId) {
        PlayerLog log = players.get(playerId);
        Mission mission = log == null ? null : log.missions.get(islandId);
        if (mission == null) return List.of();
        if (!mission.oceanRoutesChecked
            && (mission.frontierGenerated || mission.routesGenerated || !mission.routes.isEmpty())) {
            Optional<IslandDefinition> source = OnePieceGeography.allClaimIslands(seed).stream()
                .filter(i -> i.id().equals(islandId)).findFirst();
            // If the island is not among the claim islands for this seed, nothing is repaired and
            // no routes are returned.
            if (source.isEmpty()) return List.of();
            repairFrontier(seed, source.get(), log, mission);
        }
        return List.copyOf(mission.routes);
    }
    /**
     * Empty string for a player with no recorded island.
     */
    public String lastIsland(UUID playerId) { return log(playerId).currentIsland; }
    /**
     * Snapshot of every mission as views, keyed by island id.
     */
    public Map<String, MissionView> legacyMissions(UUID playerId) {
        Map<String, MissionView> views = new HashMap<>();
        log(playerId).missions.forEach((island, mission) -> views.put(island, mission.view()));
        return Map.copyOf(views);
    }
    public void recognize(UUID playerId, String islandId) {
        if (log(playerId).recognized.add(islandId)) m_77762_();
    }

    /**
     * Marks the mission completed regardless of task progress; completedNow is true only when it
     * was not completed before, and changed is always true.
     */
    public ProgressResult synchronize(ServerPlayer player, IslandDefinition island) {
        PlayerLog log = log(player.m_20148_());
        log.recognized.add(island.id());
        Mission mission = log.missions.computeIfAbsent(island.id(), ignored -> new Mission());
        boolean completedNow = !mission.completed;
        mission.completed = true;
        ProgressResult result = completeIfReady(player.m_284548_(), island, log, mission, true);
        m_77762_();
        return new ProgressResult(true, completedNow, result.routesUnlocked(), result.routes());
    }

    public String activeDestination(UUID playerId) {
        return log(playerId).activeDestination;
    }

    /**
     * Validates the stored destination each time: it must be non-blank, recognized, and still one
     * of the claim islands for the level; otherwise it is cleared and empty is returned.
     */
    public Optional<IslandDefinition> activeDestination(ServerPlayer player) {
        PlayerLog log = log(player.m_20148_());
        if (log.activeDestination.isBlank() || !log.recognized.contains(log.activeDestination)) {
            clearInvalidDestination(log);
            return Optional.empty();
        }
        Optional<IslandDefinition> destination = allowedDestination(player.m_284548_(), log.activeDestination);
        if (destination.isEmpty()) clearInvalidDestination(log);
        return destination;
    }

    /**
     * Rejects null, blank, over-128-character or whitespace-padded ids before touching player
     * state.
     */
    public Optional<IslandDefinition> selectDestination(ServerPlayer player, String islandId) {
        if (islandId == null || islandId.isBlank() || islandId.length() > 128
            || !islandId.equals(islandId.trim())) return Optional.empty();
        PlayerLog log = log(player.m_20148_());
        if (!log.recognized.contains(islandId)) return Optional.empty();
        Optional<IslandDefinition> destination = allowedDestination(player.m_284548_(), islandId);
        if (destination.isEmpty()) return Optional.empty();
        // Only a different id is stored, so reselecting the current destination calls no m_77762_.
        if (!islandId.equals(log.activeDestination)) {
            log.activeDestination = islandId;
            m_77762_();
        }
        return destination;
    }

    /**
     * The level's m_7328_ value is the seed that allClaimIslands takes, matching the seed used
     * elsewhere in this class.
     */
    private static Optional<IslandDefinition> allowedDestination(ServerLevel level, String islandId) {
        return OnePieceGeography.allClaimIslands(level.m_7328_()).stream()
            .filter(island -> island.id().equals(islandId)).findFirst();
    }

    /**
     * Clears only a non-blank destination, so repeated calls do not call m_77762_ again.
     */
    private void clearInvalidDestination(PlayerLog log) {
        if (!log.activeDestination.isBlank()) {
            log.activeDestination = "";
            m_77762_();
        }
    }

    /**
     * Completion is one-way: once completedTaskCount reaches REQUIRED_COMPLETED_TASKS the flag is
     * set and nothing here clears it.
     */
    private ProgressResult completeIfReady(ServerLevel level, IslandDefinition island,
                                            PlayerLog log, Mission mission, boolean progressChanged) {
        boolean completedNow = false;
        if (!mission.completed && mission.completedTaskCount() >= LogPoseTask.REQUIRED_COMPLETED_TASKS) {
            mission.completed = true;
            completedNow = true;
        }
        boolean routesUnlocked = false;
        boolean changed = progressChanged || completedNow || routesUnlocked;
        // The returned routes are a copy, so callers cannot change the mission's list.
        return new ProgressResult(changed, completedNow, routesUnlocked, List.copyOf(mission.routes));
    }

    void recordArrival(long seed, UUID playerId, IslandDefinition island) {
        PlayerLog log = log(playerId);
        log.currentIsland = island.id();
        // Non-short-circuit | so the island is added to both visited and recognized even when the
        // first add reports a change.
        if (log.visited.add(island.id()) | log.recognized.add(island.id())) m_77762_();
        revealFrontier(seed, island, log, log.missions.computeIfAbsent(island.id(), ignored -> new Mission()));
    }

    /**
     * Fills a mission's routes once: a mission with no routes gets the nearest frontier; a mission
     * that already has routes is only repaired if unchecked.
     */
    private void revealFrontier(long seed, IslandDefinition island, PlayerLog log, Mission mission) {
        if (mission.frontierGenerated) {
            // An already revealed frontier is left alone unless it predates the ocean-route check.
            if (!mission.oceanRoutesChecked) repairFrontier(seed, island, log, mission);
            return;
        }
        if (!mission.routesGenerated && mission.routes.isEmpty()) {
            LogPoseRoutePlanner.nearestFrontier(seed, island, log.recognized)
                .stream().map(IslandDefinition::id).forEach(mission.routes::add);
        } else if (!mission.oceanRoutesChecked) {
            repairFrontier(seed, island, log, mission);
        }
        // Route targets become recognized, which lets the player pick them in selectDestination.
        log.recognized.addAll(mission.routes);
        mission.frontierGenerated = true;
        mission.routesGenerated = true;
        mission.oceanRoutesChecked = true;
        m_77762_();
    }

    /**
     * Keeps routes that canSuggest still allows from this source, moves the rest into
     * legacyConnections so connected() still reports them, then refills vacancies from
     * nearestFrontier.
     */
    private void repairFrontier(long seed, IslandDefinition source, PlayerLog log, Mission mission) {
        // The refill target is the old route count capped at 3, e.g. 5 old routes with 3 dropped
        // leaves 2, so 1 new route is added.
        int previousCount = Math.min(3, mission.routes.size());
        Set<String> eligible = new HashSet<>();
        for (IslandDefinition island : OnePieceGeography.allClaimIslands(seed)) {
            if (LogPoseRoutePlanner.canSuggest(source, island)) eligible.add(island.id());
        }
        Iterator<String> it = mission.routes.iterator();
        while (it.hasNext()) {
            String id = it.next();
            // remove also handles duplicates: a second copy of an eligible id is no longer in the
            // set, so it moves to legacyConnections.
            if (eligible.remove(id)) continue;
            mission.legacyConnections.add(id);
            it.remove();
        }
        log.recognized.addAll(mission.routes);
        if (mission.routes.size() < previousCount) {
            int vacancies = previousCount - mission.routes.size();
            // The limit keeps additions to the vacancy count even when nearestFrontier returns
            // more islands.
            LogPoseRoutePlanner.nearestFrontier(seed, source, log.recognized)
                .stream().limit(vacancies).map(IslandDefinition::id).forEach(mission.routes::add);
            log.recognized.addAll(mission.routes);
        }
        mission.oceanRoutesChecked = true;
        m_77762_();
    }

    /**
     * Creates and stores an empty log on first use.
     */
    private PlayerLog log(UUID id) {
        return players.computeIfAbsent(id, ignored -> new PlayerLog());
    }

    /**
     * Read-only lookup that returns null instead of creating a log or mission.
     */
    private Mission mission(UUID playerId, String islandId) {
        PlayerLog log = players.get(playerId);
        return log == null ? null : log.missions.get(islandId);
    }

    private static Set<String> completedIds(PlayerLog log) {
        Set<String> completed = new HashSet<>();
        log.missions.forEach((id, mission) -> { if (mission.completed) completed.add(id); });
        return completed;
    }

    /**
     * Sums the counts of every stack matching Items.f_42615_ across all slots of the player's
     * inventory container.
     */
    private static int writtenBookCount(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(Items.f_42615_)) count += stack.m_41613_();
        }
        return count;
    }

    public record VisitResult(boolean firstVisit, boolean islandChanged, int completedTasks,
                              boolean completed, boolean routesUnlocked) {}
    public record ProgressResult(boolean changed, boolean completedNow, boolean routesUnlocked,
                                 List<String> routes) {
        /**
         * Returned for rejected or no-op updates; changed is false and routes is empty.
         */
        private static final ProgressResult NONE = new ProgressResult(false, false, false, List.of());
        /**
         * Reuses this instance when already changed, otherwise copies it with changed set to true.
         */
        private ProgressResult withChanged() {
            return changed ? this : new ProgressResult(true, completedNow, routesUnlocked, routes);
        }
    }
    /**
     * Read-only snapshot whose progress array is indexed by LogPoseTask ordinal.
     */
    public record MissionView(int[] progress, int surveyMask, int completedTasks, boolean completed) {
        /**
         * Used for unknown players or islands: every task at zero, no survey bits, not completed.
         */
        private static final MissionView EMPTY = new MissionView(new int[LogPoseTask.values().length], 0, 0, false);
        public int progress(LogPoseTask task) { return progress[task.ordinal()]; }
    }

    /**
     * Per-player state; the insertion-ordered sets keep saved lists in the order islands were
     * added.
     */
    private static final class PlayerLog {
        private final Set<String> recognized = new LinkedHashSet<>();
        private final Set<String> visited = new LinkedHashSet<>();
        private final Map<String, Long> residence = new HashMap<>();
        private final Map<String, Mission> missions = new HashMap<>();
        private long cooldownTicks;
        /**
         * Empty string means no island recorded yet, as does activeDestination for no destination.
         */
        private String currentIsland = "";
        private String activeDestination = "";

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("current", currentIsland);
            tag.m_128359_("destination", activeDestination);
            ListTag recognizedTags = new ListTag();
            recognized.forEach(id -> recognizedTags.add(StringTag.m_129297_(id)));
            tag.m_128365_("recognized", recognizedTags);
            ListTag visitedTags = new ListTag();
            visited.forEach(id -> visitedTags.add(StringTag.m_129297_(id)));
            tag.m_128365_("visited", visitedTags);
            CompoundTag residenceTags = new CompoundTag();
            residence.forEach(residenceTags::m_128356_);
            tag.m_128365_("residence", residenceTags);
            tag.m_128356_("travelCooldown", cooldownTicks);
            ListTag missionTags = new ListTag();
            missions.forEach((id, mission) -> { CompoundTag m = mission.save(); m.m_128359_("island", id); missionTags.add(m); });
            tag.m_128365_("missions", missionTags);
            return tag;
        }

        /**
         * Sanitizes saved values: destinations over 128 characters are dropped, visited ids must
         * be non-blank and at most 128 characters, and cooldown is clamped like in
         * setCooldownTicks.
         */
        private static PlayerLog load(CompoundTag tag) {
            PlayerLog log = new PlayerLog();
            log.currentIsland = tag.m_128461_("current");
            String destination = tag.m_128461_("destination");
            log.activeDestination = destination.length() <= 128 ? destination : "";
            ListTag recognizedTags = tag.m_128437_("recognized", 8);
            for (int i = 0; i < recognizedTags.size(); i++) log.recognized.add(recognizedTags.m_128778_(i));
            ListTag visitedTags = tag.m_128437_("visited", 8);
            for (int i = 0; i < visitedTags.size(); i++) {
                String id = visitedTags.m_128778_(i);
                if (!id.isBlank() && id.length() <= 128) log.visited.add(id);
            }
            CompoundTag residenceTags = tag.m_128469_("residence");
            for (String id : residenceTags.m_128431_()) {
                // Residence is kept only for islands that survived the visited filter, and each
                // value is clamped to 0 to 72_000.
                if (!id.isBlank() && id.length() <= 128 && log.visited.contains(id)) {
                    log.residence.put(id, Math.max(0L, Math.min(72_000L, residenceTags.m_128454_(id))));
                }
            }
            log.cooldownTicks = Math.max(0L, Math.min(LogPoseTravelPolicy.COOLDOWN_TICKS, tag.m_128454_("travelCooldown")));
            ListTag missionTags = tag.m_128437_("missions", 10);
            for (int i = 0; i < missionTags.size(); i++) {
                CompoundTag m = missionTags.m_128728_(i);
                String island = m.m_128461_("island");
                // Missions saved without an island name are dropped.
                if (!island.isBlank()) log.missions.put(island, Mission.load(m));
            }
            return log;
        }
    }

    /**
     * Per-island progress for one player; routes are the current suggestions and legacyConnections
     * keeps routes removed by repairFrontier so links already granted still count.
     */
    private static final class Mission {
        private final int[] progress = new int[LogPoseTask.values().length];
        private final List<String> routes = new ArrayList<>();
        private final Set<String> legacyConnections = new LinkedHashSet<>();
        private int surveyMask;
        /**
         * -1 means the written-book count has not been sampled yet.
         */
        private int writtenBookBaseline = -1;
        private boolean completed;
        private boolean routesGenerated;
        private boolean frontierGenerated;
        private boolean oceanRoutesChecked;

        private int progress(LogPoseTask task) { return progress[task.ordinal()]; }
        private void setProgress(LogPoseTask task, int value) {
            // Clamps to 0 through the task's target.
            progress[task.ordinal()] = Math.max(0, Math.min(task.target(), value));
        }
        /**
         * Counts tasks whose progress has reached their target.
         */
        private int completedTaskCount() {
            int count = 0;
            for (LogPoseTask task : LogPoseTask.values()) if (progress(task) >= task.target()) count++;
            return count;
        }
        private MissionView view() {
            // Clones progress so the view cannot change the mission.
            return new MissionView(progress.clone(), surveyMask, completedTaskCount(), completed);
        }
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128385_("progress", progress);
            tag.m_128405_("surveyMask", surveyMask);
            tag.m_128405_("bookBaseline", writtenBookBaseline);
            tag.m_128379_("completed", completed);
            tag.m_128379_("routesGenerated", routesGenerated);
            tag.m_128379_("frontierGenerated", frontierGenerated);
            tag.m_128379_("oceanRoutesChecked", oceanRoutesChecked);
            ListTag routeTags = new ListTag();
            routes.forEach(id -> routeTags.add(StringTag.m_129297_(id)));
            tag.m_128365_("routes", routeTags);
            // The legacy list is written only when it has entries.
            if (!legacyConnections.isEmpty()) {
                ListTag links = new ListTag();
                legacyConnections.forEach(id -> links.add(StringTag.m_129297_(id)));
                tag.m_128365_("legacyConnections", links);
            }
            return tag;
        }
        private static Mission load(CompoundTag tag) {
            Mission mission = new Mission();
            int[] savedProgress = tag.m_128465_("progress");
            // Copies only up to the shorter of the saved and current arrays, so a saved array of a
            // different length still loads, and each value is clamped to its task target.
            for (int i = 0; i < Math.min(savedProgress.length, mission.progress.length); i++) {
                LogPoseTask task = LogPoseTask.values()[i];
                mission.progress[i] = Math.max(0, Math.min(task.target(), savedProgress[i]));
            }
            mission.surveyMask = tag.m_128451_("surveyMask");
            // Survey progress is recomputed from the mask, overriding whatever progress value was
            // saved for it.
            mission.progress[LogPoseTask.SURVEY.ordinal()] = Math.min(LogPoseTask.SURVEY.target(),
                Integer.bitCount(mission.surveyMask));
            // Falls back to -1 unless the m_128425_ check passes, so the baseline is sampled again
            // on the next visit or book check.
            mission.writtenBookBaseline = tag.m_128425_("bookBaseline", 3) ? tag.m_128451_("bookBaseline") : -1;
            mission.completed = tag.m_128471_("completed");
            mission.routesGenerated = tag.m_128471_("routesGenerated");
            mission.frontierGenerated = tag.m_128471_("frontierGenerated");
            mission.oceanRoutesChecked = tag.m_128471_("oceanRoutesChecked");
            ListTag routeTags = tag.m_128437_("routes", 8);
            for (int i = 0; i < routeTags.size(); i++) mission.routes.add(routeTags.m_128778_(i));
            ListTag links = tag.m_128437_("legacyConnections", 8);
            for (int i = 0; i < links.size(); i++) mission.legacyConnections.add(links.m_128778_(i));
            return mission;
        }
    }
}
