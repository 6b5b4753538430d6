/*
 * Keeps each player's Log Pose random quest state as world saved data: a board of active quests
 * for the island the player is on, a backlog of quests for other islands, completion counters,
 * recent tasks and credited book fingerprints. Gameplay hooks such as progress, survey and books
 * first call ensure, which migrates legacy missions once, moves the board toward the local island
 * and tops it up with generated quests, and then credit matching active quests. claim pays the
 * reward through LogPoseQuestRewards, records the completion and writes the journal file at once,
 * putting back a copy of the player's earlier state if that write cannot be verified. Quest tags
 * that LogPoseQuest.load rejects are kept in an unknown list, so they are written back out on the
 * next save.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandFlag;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;

public final class LogPoseQuestsData extends SavedData {
    /**
     * Used both as the saved-data key and to build the journal file name data/<NAME>.dat in
     * persistAndVerify.
     */
    private static final String NAME = "ompworld_log_pose_random_quests";
    /**
     * Entries are created on first use by state(), so lookups through it never return null.
     */
    private final Map<UUID, PlayerQuests> players = new HashMap<>();

    public static LogPoseQuestsData get(ServerLevel level) {
        // Fetches the instance stored under NAME, using load for saved data and the no-argument
        // constructor when nothing is stored yet.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(LogPoseQuestsData::load, LogPoseQuestsData::new, NAME);
    }

    public void ensure(ServerPlayer player, IslandDefinition local) { ensure(player, local, true); }

    private void ensure(ServerPlayer player, IslandDefinition local, boolean recognize) {
        if (!enabled(player)) return;
        PlayerQuests state = state(player);
        if (!state.migrated) migrate(player, state);
        // The board size is the configured quest count, capped by how many of three completions
        // remain on this island: with questCount 3 and two completions here, min(3, max(0, 1))
        // gives 1; after three completions the target is 0.
        int target = Math.min(WorldGameplaySettings.forLevel(player.m_284548_()).questCount(),
                Math.max(0, 3 - state.completedByIsland.getOrDefault(local.id(), 0)));
        // m_77762_ is only called when localizeBoard reports that a quest moved between the lists.
        if (localizeBoard(state.active, state.backlog, local.id(), target)) m_77762_();
        // generate skips tasks already on the board but falls back to all weights when none are
        // left, so each pass adds one quest and the loop ends at the target.
        while (state.active.size() < target) { state.active.add(generate(player, local, state)); m_77762_(); }
        // With recognize false, claim can hold off marking the board's islands in LogPoseData
        // until its journal write has succeeded.
        if (recognize) state.active.forEach(quest -> LogPoseData.get(player.m_284548_()).recognize(player.m_20148_(), quest.islandId));
    }

    // Moves quests of other islands to the backlog and pulls this island's
    // backlog quests onto the board, keeping at least one slot.
    static boolean localizeBoard(List<LogPoseQuest> active, List<LogPoseQuest> backlog,
            String islandId, int target) {
        boolean changed = false;
        for (var iterator = active.iterator(); iterator.hasNext();) {
            LogPoseQuest quest = iterator.next();
            // Removal goes through the iterator so the list can change while it is being walked.
            if (!quest.islandId.equals(islandId)) {
                iterator.remove();
                backlog.add(quest);
                changed = true;
            }
        }
        // The slot count uses max(target, 1), so a finished island with target 0 can still show
        // one of its backlog quests, for example a migrated legacy quest.
        for (var iterator = backlog.iterator(); iterator.hasNext()
                && active.size() < Math.max(target, 1);) {
            LogPoseQuest quest = iterator.next();
            if (quest.islandId.equals(islandId)) {
                iterator.remove();
                active.add(quest);
                changed = true;
            }
        }
        return changed;
    }

    public List<QuestView> views(ServerPlayer player) {
        // The island catalog is rebuilt from the world seed on each call.
        Map<String, IslandDefinition> islands = catalog(player.m_284548_());
        // Only quests of the island the player currently stands on are shown.
        String localId = LogPoseLocator.currentIsland(player).map(IslandDefinition::id).orElse("");
        return state(player).active.stream().filter(quest -> quest.islandId.equals(localId)).map(quest -> {
        var island = islands.get(quest.islandId);
        // An island missing from the catalog shows its id as its name and 0, 0 as coordinates; the
        // description key is built from the lower-cased task name.
        return new QuestView(quest.id, quest.task.translationKey(),
                "screen.ompworld.log_pose.quest.description." + quest.task.name().toLowerCase(Locale.ROOT),
                quest.islandId, island == null ? quest.islandId : island.displayName(),
                island == null ? 0 : island.centerX(), island == null ? 0 : island.centerZ(),
                quest.progress, quest.target, quest.doriki, quest.belly, quest.ready(),
                quest.rewardIntent, quest.legacy);
        }).toList();
    }

    public int completed(UUID playerId) {
        // Players never seen by this data report 0.
        return players.containsKey(playerId) ? players.get(playerId).completed : 0;
    }

    public int completedByIsland(UUID playerId, String islandId) {
        PlayerQuests state = players.get(playerId);
        return state == null ? 0 : state.completedByIsland.getOrDefault(islandId, 0);
    }

    public List<IslandDefinition> progress(ServerPlayer player, IslandDefinition island,
            LogPoseTask task, int amount, BlockPos position) {
        // A zero or negative amount credits nothing and skips ensure.
        if (!enabled(player) || amount <= 0) return List.of();
        // ensure runs first so the board belongs to this island and any legacy migration has
        // happened before credit is given.
        ensure(player, island);
        List<IslandDefinition> completed = new ArrayList<>();
        for (LogPoseQuest quest : state(player).active) {
            if (quest.ready() || quest.task != task || !quest.islandId.equals(island.id())) continue;
            // Each block position counts only once per quest.
            if (position != null && !quest.locations.add(position.m_121878_())) continue;
            // The data is only marked for saving when quest.add returns true.
            if (quest.add(amount)) {
                m_77762_();
                // The island is added once for each quest that becomes ready, so the list can hold
                // the same island more than once.
                if (quest.ready()) completed.add(island);
            }
        }
        return List.copyOf(completed);
    }

    public List<IslandDefinition> survey(ServerPlayer player, IslandDefinition island) {
        // Survey credit needs the landed island to be the same island being surveyed.
        if (!enabled(player) || LogPoseLocator.landedIsland(player)
                .filter(local -> local.id().equals(island.id())).isEmpty()) return List.of();
        ensure(player, island);
        List<IslandDefinition> completed = new ArrayList<>();
        for (LogPoseQuest quest : state(player).active) {
            if (quest.ready() || quest.task != LogPoseTask.SURVEY
                    || !quest.islandId.equals(island.id())) continue;
            // The reached point is taken from the server-side position; the mask
            // keeps each point from being credited twice.
            int point = LogPoseSurvey.reachedPoint(island, player.m_20185_(), player.m_20189_(), quest.surveyMask);
            if (point < 0) continue;
            // Each call credits at most one point per quest; reaching point 2, for example, sets
            // bit 4 in the mask so that point is not credited again.
            quest.surveyMask |= 1 << point; quest.add(1); m_77762_();
            if (quest.ready()) completed.add(island);
        }
        return List.copyOf(completed);
    }

    public List<IslandDefinition> books(ServerPlayer player, IslandDefinition island) {
        if (!enabled(player)) return List.of();
        PlayerQuests state = state(player);
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var stack = player.m_150109_().m_8020_(i);
            // Only the checked item type with a tag is considered; any other stack is skipped.
            if (!stack.m_150930_(Items.f_42615_) || stack.m_41783_() == null) continue;
            CompoundTag tag = stack.m_41783_();
            // Only books signed by the player count, and each book content is
            // credited once through its fingerprint.
            if (!player.m_36316_().getName().equals(tag.m_128461_("author"))) continue;
            // The fingerprint is a name-based UUID of the whole tag's string form, so any change
            // to the book's tag gives a new fingerprint.
            String fingerprint = UUID.nameUUIDFromBytes(tag.toString()
                    .getBytes(StandardCharsets.UTF_8)).toString();
            // A fingerprint is only recorded while an unfinished book quest exists for this
            // island, so a book written earlier can still count toward a later quest.
            boolean active = state.active.stream().anyMatch(quest -> quest.task == LogPoseTask.WRITE_BOOK
                    && !quest.ready() && quest.islandId.equals(island.id()));
            // The method returns after the first newly credited book, so one call credits at most
            // one book.
            if (active && state.creditedBooks.add(fingerprint)) {
                m_77762_();
                return progress(player, island, LogPoseTask.WRITE_BOOK, 1, null);
            }
        }
        return List.of();
    }

    public boolean claim(ServerPlayer player, String questId) {
        // Claiming needs the Log Pose to be held.
        if (!enabled(player) || !LogPoseInventory.isHeld(player)) return false;
        PlayerQuests state = state(player);
        var quest = state.active.stream().filter(value -> value.id.equals(questId)).findFirst().orElse(null);
        // The quest must be ready and the player must stand on the quest's own island.
        if (quest == null || !quest.ready() || LogPoseLocator.currentIsland(player)
                .filter(island -> island.id().equals(quest.islandId)).isEmpty()) return false;
        // The reward is paid before anything is recorded, and pay is given persistAndVerify as a
        // callback; if pay returns false the quest stays on the board.
        if (!LogPoseQuestRewards.pay(player, quest, () -> persistAndVerify(player))) return false;
        // The snapshot lets a failed journal write undo the completion; it holds the same quest
        // objects, not copies.
        PlayerQuests beforeCompletion = state.copy();
        state.recordCompletion(quest);
        m_77762_();
        IslandDefinition local = LogPoseLocator.landedIsland(player).orElse(null);
        // The board is topped up with recognize set to false, so no islands are marked before the
        // write below succeeds.
        if (local != null) ensure(player, local, false);
        if (!persistAndVerify(player)) {
            // The snapshot replaces the whole player entry, so the completion count and the board
            // go back to their values before recordCompletion.
            players.put(player.m_20148_(), beforeCompletion);
            m_77762_();
            return false;
        }
        state.active.forEach(next -> LogPoseData.get(player.m_284548_())
                .recognize(player.m_20148_(), next.islandId));
        // Once this island reaches three completions it is synchronized through LogPoseData.
        if (local != null && state.completedByIsland.getOrDefault(local.id(), 0) >= 3) {
            LogPoseData.get(player.m_284548_()).synchronize(player, local);
        }
        return true;
    }

    // Writes the quest journal right away and reports whether it was stored.
    private boolean persistAndVerify(ServerPlayer player) {
        // The data is marked for saving first, so if the write fails it stays marked and the next
        // regular save tries again.
        m_77762_();
        // The path is the level-storage directory for that resource, then data/<NAME>.dat, the
        // same file the regular save writes.
        Path file = player.f_8924_.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(NAME + ".dat");
        return persistAndVerify(file);
    }

    @Override
    public void m_77757_(File file) { if (m_77764_()) persistAndVerify(file.toPath()); }

    private boolean persistAndVerify(Path file) {
        CompoundTag expected = new CompoundTag();
        // The tag is wrapped under "data" and passed through NbtUtils before writing, so the file
        // has the same shape either way it is written.
        expected.m_128365_("data", m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(expected);
        try {
            if (LogPoseRewardPersistence.writeJournalAndVerify(file, expected)) {
                // The saving mark is only cleared after the written journal matches the expected
                // tag; on a mismatch or an exception it stays set and a warning is logged.
                m_77760_(false);
                return true;
            }
            OmpWorld.LOGGER.warn("Quest journal verification failed for {}", file);
        } catch (Exception failure) {
            OmpWorld.LOGGER.warn("Could not commit quest journal for {}", file, failure);
        }
        return false;
    }

    public Optional<IslandDefinition> track(ServerPlayer player, String questId) {
        if (!enabled(player) || !LogPoseInventory.isHeld(player)) return Optional.empty();
        PlayerQuests state = state(player);
        var quest = state.active.stream().filter(value -> value.id.equals(questId)).findFirst().orElse(null);
        if (quest == null || LogPoseLocator.currentIsland(player)
                .filter(island -> island.id().equals(quest.islandId)).isEmpty()) return Optional.empty();
        // Tracking stores the quest id and then asks LogPoseData to select the quest's island as
        // the destination.
        state.trackedQuest = quest.id; m_77762_();
        return LogPoseData.get(player.m_284548_()).selectDestination(player, quest.islandId);
    }

    public void appendGuide(ServerPlayer player, CompoundTag result) {
        PlayerQuests state = state(player);
        IslandDefinition local = LogPoseLocator.currentIsland(player).orElse(null);
        ListTag guides = new ListTag();
        // Guides are sent only for survey quests of the current island.
        if (local != null) for (var quest : state.active) {
            if (!quest.islandId.equals(local.id()) || quest.task != LogPoseTask.SURVEY) continue;
            var guide = new CompoundTag();
            guide.m_128359_("id", quest.id); guide.m_128359_("island", local.id());
            // A ready quest is never reported as tracked, even if its id is still stored.
            guide.m_128379_("tracked", quest.id.equals(state.trackedQuest) && !quest.ready());
            guide.m_128405_("mask", quest.surveyMask);
            guide.m_128405_("reach", LogPoseSurvey.REACH);
            ListTag points = new ListTag();
            for (var point : LogPoseSurvey.points(local)) {
                var pos = new CompoundTag(); pos.m_128405_("x", point.m_123341_()); pos.m_128405_("z", point.m_123343_()); points.add(pos);
            }
            guide.m_128365_("points", points); guides.add(guide);
        }
        result.m_128365_("surveyGuides", guides);
    }

    public void showSurveyMarker(ServerPlayer player, IslandDefinition island) {
        // Markers are drawn once every 20 ticks and only while the Log Pose is held.
        if (!LogPoseInventory.isHeld(player) || player.f_19797_ % 20 != 0) return;
        PlayerQuests state = state(player);
        var quest = state.active.stream()
                .filter(value -> value.id.equals(state.trackedQuest) && value.islandId.equals(island.id())
                && value.task == LogPoseTask.SURVEY && !value.ready()).findFirst().orElse(null);
        if (quest == null) return;
        var point = LogPoseSurvey.nearest(island, player.m_20185_(), player.m_20189_(), quest.surveyMask);
        // The marker is only shown within 192 blocks, compared on squared distance against 192 *
        // 192 = 36864.
        if (point == null || point.m_203198_(player.m_20185_(), 0.5, player.m_20189_()) > 192 * 192) return;
        // Block coordinates shifted right by 4 give the 16-block chunk; when the lookup returns
        // null no marker is drawn.
        var chunk = player.m_284548_().m_7726_().m_7131_(point.m_123341_() >> 4, point.m_123343_() >> 4);
        if (chunk == null) return;
        // Masking with 15 gives the column inside the chunk, and the marker starts two blocks
        // above the heightmap top.
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                point.m_123341_() & 15, point.m_123343_() & 15) + 2;
        // Six particle bursts are sent, at y, y + 2 and so on up to y + 10, to form a short
        // column.
        for (int i = 0; i < 12; i += 2) player.m_284548_().m_8624_(player, ParticleTypes.f_123810_,
                true, point.m_123341_() + .5, y + i, point.m_123343_() + .5, 2, .3, .4, .3, 0);
    }

    private void migrate(ServerPlayer player, PlayerQuests state) {
        Map<String, IslandDefinition> islands = catalog(player.m_284548_());
        Map<String, LogPoseData.MissionView> old =
                LogPoseData.get(player.m_284548_()).legacyMissions(player.m_20148_());
        // Sorting by island id gives legacy quests a fixed order and fixed serials on every run.
        old.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            // Completed legacy missions and islands no longer in the catalog are skipped.
            if (entry.getValue().completed() || !islands.containsKey(entry.getKey())) return;
            // Islands with completed legacy tasks are synchronized; partial legacy
            // progress becomes backlog quests.
            if (entry.getValue().completedTasks() > 0) {
                LogPoseData.get(player.m_284548_()).synchronize(player, islands.get(entry.getKey()));
            }
            for (LogPoseTask task : LogPoseTask.values()) {
                // Only the first LEGACY_TASK_COUNT tasks exist in the legacy data, so the loop
                // stops at that ordinal.
                if (task.ordinal() >= LogPoseTask.LEGACY_TASK_COUNT) break;
                int progress = entry.getValue().progress(task);
                // Only partial progress moves over; untouched and finished tasks make no quest.
                if (progress <= 0 || progress >= task.target()) continue;
                long serial = ++state.sequence;
                double multiplier = WorldGameplaySettings.forLevel(player.m_284548_()).questRewardMultiplier();
                // Legacy quests get fixed base rewards of 10 doriki and 150 belly; with a
                // multiplier of 1.5 that gives 15 and 225.
                LogPoseQuest quest = new LogPoseQuest(id(player, serial), serial,
                        entry.getKey(), task, task.target(), Math.round(10 * multiplier),
                        Math.round(150 * multiplier), true);
                quest.progress = progress;
                // Every backlog quest made from one island's mission gets the same survey mask.
                quest.surveyMask = entry.getValue().surveyMask();
                state.backlog.add(quest);
            }
        });
        state.migrated = true; m_77762_();
    }

    private LogPoseQuest generate(ServerPlayer player, IslandDefinition local, PlayerQuests state) {
        long serial = ++state.sequence;
        // The seed mixes the world seed, both halves of the player UUID and the serial, so the
        // same player and serial always draw the same quest.
        Random random = new Random(player.m_284548_().m_7328_() ^ player.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 19) ^ serial * 0x9e3779b97f4a7c15L);
        double doriki = MineMineNoMiBridge.currentDoriki(player);
        // Every 1000 doriki adds one tier, capped at 3: 2500 doriki gives tier 2.
        int tier = Math.min(3, (int) (doriki / 1_000));
        Map<LogPoseTask, Integer> weights = new LinkedHashMap<>();
        weights.put(LogPoseTask.TRAVEL, 6);
        if (local.layer() == IslandLayer.SURFACE) {
            weights.put(LogPoseTask.SURVEY, 5);
            weights.put(LogPoseTask.FISH, 3);
            weights.put(LogPoseTask.SLEEP, 1);
        }
        if (player.m_284548_().m_46791_() != Difficulty.PEACEFUL) {
            boolean marine = EntityStatsCapability.get(player).map(stats -> stats.isMarine()).orElse(false);
            // Marines weigh mob quests at 6; others get 3 plus their tier.
            weights.put(LogPoseTask.DEFEAT_MOBS, marine ? 6 : 3 + tier);
        }
        if (!player.m_5833_() && player.m_36326_()
                && IslandAccess.can(player, local, IslandFlag.BUILD)) {
            weights.put(LogPoseTask.BREAK, 3);
            boolean blocks = false; for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                blocks |= player.m_150109_().m_8020_(i).m_41720_() instanceof BlockItem;
            if (blocks) weights.put(LogPoseTask.BUILD, 3);
        }
        boolean food = false; boolean writableBook = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var stack = player.m_150109_().m_8020_(i);
            food |= stack.m_41614_();
            writableBook |= stack.m_150930_(Items.f_42614_);
        }
        if (food) weights.put(LogPoseTask.EAT, 2);
        if (writableBook) weights.put(LogPoseTask.WRITE_BOOK, 1);
        Set<LogPoseTask> active = new HashSet<>(); state.active.forEach(quest -> active.add(quest.task));
        // Tasks already on the board are skipped and recently completed ones weigh less.
        Map<LogPoseTask, Integer> varied = new LinkedHashMap<>();
        weights.forEach((candidate, weight) -> {
            // A recently completed task loses 2 weight but never drops below 1: weight 6 becomes
            // 4, weight 1 stays 1.
            if (!active.contains(candidate)) varied.put(candidate, Math.max(1, weight - (state.recent.contains(candidate) ? 2 : 0)));
        });
        // When every candidate is already on the board, the full weights are used and a repeat
        // task is allowed.
        if (varied.isEmpty()) varied.putAll(weights);
        int pick = random.nextInt(varied.values().stream().mapToInt(Integer::intValue).sum());
        LogPoseTask task = LogPoseTask.TRAVEL;
        // Weighted pick: with TRAVEL 4 and SURVEY 5 the sum is 9; a pick of 5 leaves 1 after
        // TRAVEL and -4 after SURVEY, so SURVEY is chosen.
        for (var entry : varied.entrySet()) if ((pick -= entry.getValue()) < 0) { task = entry.getKey(); break; }
        // Targets grow with tier; a travel quest with a roll of 2 at tier 1 needs 96 + 64 + 32 =
        // 192.
        int target = switch (task) { case TRAVEL -> 96 + random.nextInt(5) * 32 + tier * 32;
            case DEFEAT_MOBS -> 3 + random.nextInt(4) + tier; case BREAK, BUILD -> 6 + random.nextInt(7) + tier * 2;
            case EAT -> 2 + random.nextInt(3); case FISH -> 1 + random.nextInt(3);
            case SURVEY -> 1 + random.nextInt(3); default -> 1; };
        double multiplier = WorldGameplaySettings.forLevel(player.m_284548_()).questRewardMultiplier();
        // Rewards scale with tier: tier 2, a roll of 4 and multiplier 1 give 10 + 10 + 4 = 24
        // doriki.
        return new LogPoseQuest(id(player, serial), serial, local.id(), task, target,
                Math.round((10 + tier * 5 + random.nextInt(11)) * multiplier),
                Math.round((150 + tier * 100 + random.nextInt(201)) * multiplier), false);
    }

    private static String id(ServerPlayer player, long serial) {
        // Quest ids are name-based UUIDs of world seed, player UUID and serial, so the same inputs
        // always give the same id.
        return UUID.nameUUIDFromBytes((player.m_284548_().m_7328_() + ":" + player.m_20148_()
                + ":" + serial).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private PlayerQuests state(ServerPlayer player) {
        return players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerQuests());
    }

    private static boolean enabled(ServerPlayer player) {
        // Quests run only when the player checks pass, the world is a One Piece world, quests are
        // enabled in the settings and the player is not a fake player.
        return player.m_6084_() && !player.m_213877_() && LogPoseLocator.isOnePieceWorld(player)
                && WorldGameplaySettings.forLevel(player.m_284548_()).questsEnabled() && !FakePlayerGuard.isFakePlayer(player);
    }

    private static Map<String, IslandDefinition> catalog(ServerLevel level) {
        Map<String, IslandDefinition> result = new HashMap<>();
        // If two islands share an id, the later one replaces the earlier in the map.
        OnePieceGeography.allClaimIslands(level.m_7328_()).forEach(island -> result.put(island.id(), island));
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Schema version 3 is written with every save.
        tag.m_128405_("schema", 3); ListTag playerTags = new ListTag();
        players.forEach((id, state) -> {
            CompoundTag player = new CompoundTag();
            player.m_128362_("id", id); player.m_128356_("sequence", state.sequence);
            player.m_128405_("completed", state.completed);
            CompoundTag localCompleted = new CompoundTag();
            state.completedByIsland.forEach(localCompleted::m_128405_);
            player.m_128365_("completedByIsland", localCompleted);
            player.m_128379_("migratedLegacy", state.migrated); player.m_128359_("trackedQuest", state.trackedQuest);
            ListTag active = new ListTag(); state.active.forEach(quest -> active.add(quest.save())); player.m_128365_("active", active);
            ListTag backlog = new ListTag(); state.backlog.forEach(quest -> backlog.add(quest.save())); player.m_128365_("backlog", backlog);
            player.m_128365_("unknown", state.unknown.m_6426_());
            // Book fingerprints are UUID strings, so joining them with commas can be split back
            // without ambiguity.
            player.m_128359_("books", String.join(",", state.creditedBooks));
            player.m_128359_("recent", state.recent.stream().map(Enum::name).collect(Collectors.joining(",")));
            playerTags.add(player);
        }); tag.m_128365_("players", playerTags); return tag;
    }

    public static LogPoseQuestsData load(CompoundTag tag) {
        LogPoseQuestsData data = new LogPoseQuestsData(); ListTag playerTags = tag.m_128437_("players", 10);
        for (int i = 0; i < playerTags.size(); i++) {
            // Player entries without an id are dropped.
            CompoundTag player = playerTags.m_128728_(i); if (!player.m_128403_("id")) continue;
            // Negative stored counters are clamped to 0.
            PlayerQuests state = new PlayerQuests(); state.sequence = Math.max(0, player.m_128454_("sequence"));
            state.completed = Math.max(0, player.m_128451_("completed"));
            CompoundTag localCompleted = player.m_128469_("completedByIsland");
            for (String islandId : localCompleted.m_128431_()) {
                // Blank island ids or ids over 128 characters are ignored.
                if (islandId.isBlank() || islandId.length() > 128) continue;
                state.completedByIsland.put(islandId, Math.max(0, localCompleted.m_128451_(islandId)));
            }
            state.migrated = player.m_128471_("migratedLegacy");
            state.trackedQuest = player.m_128461_("trackedQuest");
            state.unknown = player.m_128437_("unknown", 10).m_6426_();
            for (String listName : List.of("active", "backlog")) {
                ListTag quests = player.m_128437_(listName, 10);
                for (int questIndex = 0; questIndex < quests.size(); questIndex++) {
                    CompoundTag saved = quests.m_128728_(questIndex); LogPoseQuest quest = LogPoseQuest.load(saved);
                    // Quest tags that cannot be loaded are kept in the unknown list and written
                    // back on the next save.
                    if (quest == null) { state.unknown.add(saved.m_6426_()); continue; }
                    // The sequence is raised to the highest loaded serial, so new serials never
                    // repeat an existing quest's.
                    state.sequence = Math.max(state.sequence, quest.serial);
                    // Active quests beyond five are kept in the backlog.
                    if (listName.equals("active") && state.active.size() < 5) state.active.add(quest);
                    else state.backlog.add(quest);
                }
            }
            // Splitting an empty string gives one blank entry, which is skipped.
            for (String book : player.m_128461_("books").split(",")) if (!book.isBlank()) state.creditedBooks.add(book);
            // Task names no longer in LogPoseTask are ignored.
            for (String task : player.m_128461_("recent").split(",")) try { state.recent.add(LogPoseTask.valueOf(task)); }
            catch (IllegalArgumentException ignored) {}
            data.players.put(player.m_128342_("id"), state);
        }
        return data;
    }

    /**
     * Flattened quest data for display; rewardPending carries the quest's rewardIntent.
     */
    public record QuestView(String id, String labelKey, String descriptionKey, String islandId, String islandName,
            int x, int z, int progress, int target, double rewardDoriki, long rewardBelly,
            boolean ready, boolean rewardPending, boolean legacy) {}

    static final class PlayerQuests {
        long sequence; int completed; final Map<String, Integer> completedByIsland = new HashMap<>();
        boolean migrated; String trackedQuest = ""; final List<LogPoseQuest> active = new ArrayList<>();
        final List<LogPoseQuest> backlog = new ArrayList<>();
        final List<LogPoseTask> recent = new ArrayList<>(); final Set<String> creditedBooks = new HashSet<>();
        ListTag unknown = new ListTag();

        void recordCompletion(LogPoseQuest quest) {
            // A quest that is not on the board cannot be completed twice; the caller gets an
            // exception instead.
            if (!active.remove(quest)) throw new IllegalStateException("Quest is no longer active");
            // Both counters stop at Integer.MAX_VALUE instead of wrapping to negative.
            completed = completed == Integer.MAX_VALUE ? completed : completed + 1;
            completedByIsland.merge(quest.islandId, 1,
                    (previous, increment) -> previous == Integer.MAX_VALUE
                            ? previous : previous + increment);
            if (quest.id.equals(trackedQuest)) trackedQuest = "";
            // recent keeps only the last eight completed tasks, dropping the oldest first.
            recent.add(quest.task); while (recent.size() > 8) recent.remove(0);
        }

        PlayerQuests copy() {
            PlayerQuests copy = new PlayerQuests();
            copy.sequence = sequence; copy.completed = completed;
            copy.completedByIsland.putAll(completedByIsland);
            copy.migrated = migrated; copy.trackedQuest = trackedQuest;
            // The lists are new, but the quest objects inside them are shared with the original.
            copy.active.addAll(active); copy.backlog.addAll(backlog);
            copy.recent.addAll(recent); copy.creditedBooks.addAll(creditedBooks);
            copy.unknown = unknown.m_6426_();
            return copy;
        }
    }
}
