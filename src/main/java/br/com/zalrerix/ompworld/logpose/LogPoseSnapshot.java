/*
 * Builds, serializes and checks a server-side picture of one player's Log Pose state for the
 * client: position, world bounds, the current island, recognized and route islands, quest progress
 * and a travel tag. create gathers this from LogPoseData, LogPoseQuestsData, LogPoseLocator, the
 * travel service and world settings, and uses view, distance, currentView and location to turn
 * islands into the nested view records. encode and decode write and read every field in the same
 * fixed order. The nested records handle their own parts, and boundedSize caps each list count on
 * read. validateCodec round-trips a fixed sample to show that the two stay in step.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public record LogPoseSnapshot(
        boolean onePieceWorld,
        int playerX,
        int playerY,
        int playerZ,
        int worldHalfWidth,
        int worldHalfHeight,
        int cornerRadius,
        int redLineHalfWidth,
        int grandLineHalfWidth,
        int calmBeltOuter,
        String location,
        CurrentIsland currentIsland,
        String activeDestination, List<IslandView> recognized,
        List<IslandView> routes, int completedIslands, boolean voyageComplete,
        boolean borderWrapping, int questSlots, int completedQuests,
        List<QuestView> quests, CompoundTag travel) {
    /**
     * Display states ordered by priority. In create a higher value replaces a lower one, and
     * recognized islands are sorted by descending state, so CURRENT lists first and RECOGNIZED
     * last.
     */
    public static final byte RECOGNIZED = 0;
    public static final byte COMPLETED = 1;
    public static final byte ROUTE = 2;
    public static final byte CURRENT = 3;

    /**
     * This compact constructor normalizes every instance, whether it comes from create, decode or
     * the codec check. The three lists become unmodifiable copies, and travel is replaced by its
     * m_6426_ result. A travel tag whose "destinations" list (read with m_128437_ and type 10)
     * holds more than 512 entries is rejected with IllegalArgumentException.
     */
    public LogPoseSnapshot {
        recognized = List.copyOf(recognized);
        routes = List.copyOf(routes);
        quests = List.copyOf(quests);
        travel = travel.m_6426_();
        if (travel.m_128437_("destinations", 10).size() > 512) {
            throw new IllegalArgumentException("Too many travel destinations");
        }
    }

    /**
     * Returns m_6426_ of the stored tag rather than the field itself, mirroring the constructor so
     * the record's own tag is not handed out; record equality still compares the stored field.
     */
    @Override
    public CompoundTag travel() {
        return travel.m_6426_();
    }

    /**
     * Collects the snapshot for one player on the server. Landing handling runs first: the visit
     * for the landed island is announced and its quests are ensured before the recognized set,
     * completion counts and quest views are read, so whatever those calls record is part of this
     * snapshot.
     */
    public static LogPoseSnapshot create(ServerPlayer player) {
        Optional<IslandDefinition> current = LogPoseLocator.currentIsland(player);
        LogPoseData data = LogPoseData.get(player.m_284548_());
        LogPoseQuestsData questData = LogPoseQuestsData.get(player.m_284548_());
        LogPoseLocator.landedIsland(player).ifPresent(landed -> {
            LogPoseEvents.announce(player, landed, data.visit(player, landed));
            questData.ensure(player, landed);
        });
        Set<String> recognizedIds = data.recognized(player.m_20148_());
        // An island counts as completed once the player has finished at least 3 quests on it. Only
        // recognized islands are checked, so completedIslands never exceeds the number of
        // recognized ids.
        Set<String> completedIds = data.recognized(player.m_20148_()).stream()
                .filter(id -> questData.completedByIsland(player.m_20148_(), id) >= 3)
                .collect(Collectors.toSet());
        String activeDestination = data.activeDestination(player)
                .map(IslandDefinition::id).orElse("");
        // Routes come from the current island, or from the player's stored last island when not
        // standing on one; a blank source gives an empty route list.
        String routeSource = current.map(IslandDefinition::id)
                .orElseGet(() -> data.lastIsland(player.m_20148_()));
        List<String> routeIds = routeSource.isBlank() ? List.of()
                : data.routes(player.m_20148_(), routeSource);
        Set<String> routeSet = new HashSet<>(routeIds);
        // Index of every claim island by id; on a duplicate id the first definition wins. Ids
        // missing from this map are skipped in both the recognized and route lists.
        Map<String, IslandDefinition> byId = OnePieceGeography
                .allClaimIslands(player.m_284548_().m_7328_()).stream()
                .collect(Collectors.toMap(IslandDefinition::id, Function.identity(),
                        (left, right) -> left));
        List<IslandView> recognized = new ArrayList<>();
        for (String id : recognizedIds) {
            IslandDefinition island = byId.get(id);
            if (island == null) {
                continue;
            }
            // Later checks override earlier ones. For example, a completed island that is also a
            // route target and the island underfoot ends as CURRENT, and a completed route island
            // ends as ROUTE.
            byte state = completedIds.contains(id) ? COMPLETED : RECOGNIZED;
            if (routeSet.contains(id)) {
                state = ROUTE;
            }
            if (current.map(value -> value.id().equals(id)).orElse(false)) {
                state = CURRENT;
            }
            recognized.add(view(player, island, state));
        }
        // Sorts by state descending, then nearest first, then by name, so the current island heads
        // the list and islands with the same state read by distance.
        recognized.sort(Comparator.comparingInt((IslandView island) -> -island.state())
                .thenComparingInt(IslandView::distance).thenComparing(IslandView::name));
        // Routes keep the order returned by data.routes and are not sorted.
        List<IslandView> routes = routeIds.stream().map(byId::get)
                .filter(Objects::nonNull).map(island -> view(player, island, ROUTE))
                .toList();
        CurrentIsland currentView = current.map(island -> currentView(player, data, island))
                .orElse(null);
        // voyageComplete is true only while the player stands on the island with id "end_gateway"
        // and its mission view reports completed; everywhere else it is false.
        boolean complete = current.filter(island -> "end_gateway".equals(island.id()))
                .map(island -> data.missionView(player.m_20148_(), island.id()).completed())
                .orElse(false);
        // Both conditions must hold: the player's dimension is Level.f_46428_, and that level's
        // chunk generator is a OnePieceChunkGenerator.
        boolean inOnePieceWorld = player.m_9236_().m_46472_() == Level.f_46428_
                && player.m_284548_().m_7726_().m_8481_() instanceof OnePieceChunkGenerator;
        // The travel service and the quest guide write into one shared tag; the constructor then
        // applies the 512-destination limit to the combined result.
        CompoundTag travel = new CompoundTag();
        LogPoseTravelService.appendSnapshot(player, travel);
        questData.appendGuide(player, travel);
        // The Red Line, Grand Line and Calm Belt widths are fixed here, while the world size
        // fields come from OmpWorld. Gameplay settings are looked up for the player's level for
        // wrapping and quest slots, and quest records are copied field by field into QuestView.
        return new LogPoseSnapshot(
                inOnePieceWorld,
                player.m_146903_(), player.m_146904_(), player.m_146907_(),
                OmpWorld.worldRadius(), OmpWorld.worldHalfHeight(),
                OmpWorld.worldCornerRadius(), 1900,
                3500,
                7000,
                location(player, current), currentView,
                activeDestination, List.copyOf(recognized), routes,
                completedIds.size(), complete, WorldGameplaySettings.forLevel(player.m_284548_()).borderWrapping(),
                    WorldGameplaySettings.forLevel(player.m_284548_()).questCount(),
                    questData.completed(player.m_20148_()),
                questData.views(player).stream().map(quest -> new QuestView(quest.id(),
                        quest.labelKey(), quest.descriptionKey(), quest.islandId(),
                        quest.islandName(), quest.x(), quest.z(), quest.progress(),
                        quest.target(), quest.rewardDoriki(), quest.rewardBelly(),
                        quest.ready(), quest.rewardPending(), quest.legacy())).toList(),
                travel);
    }

    /**
     * Summarizes the island under the player. Progress is shown capped at 3 of 3 required, while
     * completed uses the uncapped count: 4 finished quests show 3/3 and completed true, and 2 show
     * 2/3 and false. Tasks are the player's quest views whose islandId matches this island, in the
     * order views returns them.
     */
    private static CurrentIsland currentView(ServerPlayer player, LogPoseData data,
            IslandDefinition island) {
        int completed = LogPoseQuestsData.get(player.m_284548_())
                .completedByIsland(player.m_20148_(), island.id());
        List<TaskView> tasks = new ArrayList<>();
        LogPoseQuestsData.get(player.m_284548_()).views(player).stream()
                .filter(quest -> quest.islandId().equals(island.id()))
                .forEach(quest -> tasks.add(new TaskView(quest.labelKey(), quest.progress(),
                        quest.target(), quest.ready())));
        return new CurrentIsland(island.displayName(), regionName(player, island.region()),
                Math.min(3, completed), 3, completed >= 3, List.copyOf(tasks));
    }

    /**
     * Measures from the player's block X/Z to the island center through distance, so border
     * wrapping applies here too.
     */
    private static IslandView view(ServerPlayer player, IslandDefinition island, byte state) {
        return new IslandView(island.id(), island.displayName(), island.centerX(),
                island.centerZ(), distance(player.m_146903_(), player.m_146907_(),
                island.centerX(), island.centerZ()), state);
    }

    /**
     * Straight-line distance on the X/Z plane, rounded to the nearest block. With border wrapping
     * on, each axis uses the shorter of the direct gap and the gap around the edge, which is twice
     * the half-size minus the direct gap, floored at 0. With a world radius of 64000, going from x
     * 60000 to x -60000 gives a direct gap of 120000 and a wrapped gap of 8000, so dx is 8000.
     * Long arithmetic keeps the differences and squares from overflowing int.
     */
    private static int distance(int fromX, int fromZ, int toX, int toZ) {
        long directX = Math.abs((long) fromX - toX);
        long wrappedX = Math.max(0, OmpWorld.worldRadius() * 2L - directX);
        // Wrapping here follows WorldGameplaySettings.active(), not the settings of the player's
        // level.
        long dx = WorldGameplaySettings.active().borderWrapping() ? Math.min(directX, wrappedX) : directX;
        long directZ = Math.abs((long) fromZ - toZ);
        long wrappedZ = Math.max(0, OmpWorld.worldHalfHeight() * 2L - directZ);
        long dz = WorldGameplaySettings.active().borderWrapping() ? Math.min(directZ, wrappedZ) : directZ;
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    /**
     * Picks the location label in this order: the current island's name; then, outside dimension
     * Level.f_46428_, the message OmpMessages.text builds from its two text variants; otherwise
     * the name of the region at the player's X/Z.
     */
    private static String location(ServerPlayer player, Optional<IslandDefinition> current) {
        if (current.isPresent()) {
            return current.get().displayName();
        }
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            return OmpMessages.text(player, "Fora do Mundo de One Piece", "Outside the One Piece World");
        }
        RegionType region = OnePieceGeography.regionAt(player.m_146903_(),
                player.m_146907_());
        return regionName(player, region);
    }

    /**
     * Maps each RegionType to a fixed display name. The switch expression has no default, so all
     * seven constants must be handled for it to compile.
     */
    private static String regionName(ServerPlayer player, RegionType region) {
        return switch (region) {
            case EAST_BLUE -> "East Blue";
            case NORTH_BLUE -> "North Blue";
            case SOUTH_BLUE -> "South Blue";
            case WEST_BLUE -> "West Blue";
            case GRAND_LINE -> "Grand Line";
            case CALM_BELT -> "Calm Belt";
            case RED_LINE -> "Red Line";
        };
    }

    /**
     * The field order here is the wire format and must match decode step for step. The optional
     * currentIsland is preceded by a presence flag, and the island lists and quest list are
     * prefixed by their counts. decode caps those counts at 512 per island list and 5 for quests,
     * so callers must keep the lists within these limits for decode to accept them.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(onePieceWorld);
        buffer.writeInt(playerX);
        buffer.writeInt(playerY);
        buffer.writeInt(playerZ);
        buffer.writeInt(worldHalfWidth);
        buffer.writeInt(worldHalfHeight);
        buffer.writeInt(cornerRadius);
        buffer.writeInt(redLineHalfWidth);
        buffer.writeInt(grandLineHalfWidth);
        buffer.writeInt(calmBeltOuter);
        buffer.m_130070_(location); buffer.writeBoolean(currentIsland != null);
        if (currentIsland != null) {
            currentIsland.encode(buffer);
        }
        // activeDestination is written with a limit of 128 and read back with the same limit.
        buffer.m_130072_(activeDestination, 128); writeIslandList(buffer, recognized);
        writeIslandList(buffer, routes); buffer.m_130130_(completedIslands);
        buffer.writeBoolean(voyageComplete); buffer.writeBoolean(borderWrapping);
        buffer.m_130130_(questSlots); buffer.m_130130_(completedQuests);
        buffer.m_130130_(quests.size());
        quests.forEach(quest -> quest.encode(buffer)); buffer.m_130079_(travel);
    }

    /**
     * Reads the fields in exactly the order encode writes them. Any count outside its cap throws
     * IllegalArgumentException from boundedSize before a list is allocated. The final tag read
     * must be non-null, and the constructor then reapplies the list copies and the destination
     * check.
     */
    public static LogPoseSnapshot decode(FriendlyByteBuf buffer) {
        boolean onePieceWorld = buffer.readBoolean();
        int playerX = buffer.readInt();
        int playerY = buffer.readInt();
        int playerZ = buffer.readInt();
        int worldHalfWidth = buffer.readInt();
        int worldHalfHeight = buffer.readInt();
        int cornerRadius = buffer.readInt();
        int redLineHalfWidth = buffer.readInt();
        int grandLineHalfWidth = buffer.readInt();
        int calmBeltOuter = buffer.readInt();
        String location = buffer.m_130277_();
        CurrentIsland current = buffer.readBoolean() ? CurrentIsland.decode(buffer) : null;
        String activeDestination = buffer.m_130136_(128);
        List<IslandView> recognized = readIslandList(buffer);
        List<IslandView> routes = readIslandList(buffer);
        int completedIslands = buffer.m_130242_();
        boolean voyageComplete = buffer.readBoolean();
        boolean wrapping = buffer.readBoolean();
        int slots = buffer.m_130242_();
        int completedQuests = buffer.m_130242_();
        int count = boundedSize(buffer, 5); List<QuestView> quests = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            quests.add(QuestView.decode(buffer));
        }
        return new LogPoseSnapshot(onePieceWorld, playerX, playerY, playerZ, worldHalfWidth,
                worldHalfHeight, cornerRadius, redLineHalfWidth, grandLineHalfWidth,
                calmBeltOuter, location,
                current, activeDestination, recognized, routes, completedIslands,
                voyageComplete, wrapping, slots, completedQuests, List.copyOf(quests),
                Objects.requireNonNull(buffer.m_130260_()));
    }

    /**
     * Self-check for the packet format. It encodes a fixed sample with a current island and one
     * task, two recognized islands, one route, one quest and a travel tag, then decodes it. It
     * throws IllegalStateException unless the result equals the original and no bytes remain
     * unread. The buffer is released in finally whether or not the check passes.
     */
    public static void validateCodec() {
        List<TaskView> tasks = List.of(new TaskView(
                "screen.ompworld.log_pose.task.survey", 1, 3, false));
        CurrentIsland current = new CurrentIsland("Dawn Island", "East Blue", 1, 5, false, tasks);
        List<IslandView> recognized = List.of(
                new IslandView("dawn_island", "Dawn Island", 47253, 39789, 0, CURRENT),
                new IslandView("yotsuba_island", "Yotsuba Island", 41973, 42549, 5958, ROUTE));
        LogPoseSnapshot expected = new LogPoseSnapshot(true, 47253, 67, 39789, 64_000, 48_000,
                12_000, 1900, 3500, 7000, "Dawn Island", current, "yotsuba_island",
                recognized, List.of(recognized.get(1)), 0, false, true, 3, 0,
                List.of(new QuestView(
                        "00000000-0000-0000-0000-000000000001", "task", "description",
                        "dawn_island", "Dawn Island", 47253, -26995, 1, 3, 15, 200,
                        false, false, false)),
                codecTravelFixture());
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            expected.encode(buffer);
            LogPoseSnapshot decoded = decode(buffer);
            if (!expected.equals(decoded) || buffer.readableBytes() != 0) {
                throw new IllegalStateException("Log Pose packet codec round-trip failed.");
            }
        } finally {
            buffer.release();
        }
    }

    /**
     * Travel tag for the codec check. Its single destination entry exercises the nested list and
     * the constructor's destination-count check.
     */
    private static CompoundTag codecTravelFixture() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", 1);
        tag.m_128356_("residenceTicks", 72000L);
        tag.m_128379_("pending", true);
        ListTag list = new ListTag();
        CompoundTag destination = new CompoundTag();
        destination.m_128359_("id", "yotsuba_island");
        destination.m_128359_("name", "Yotsuba Island");
        destination.m_128379_("visited", true);
        destination.m_128379_("connected", true);
        destination.m_128379_("allowed", true);
        list.add(destination);
        tag.m_128365_("destinations", list);
        return tag;
    }

    /**
     * Writes the count first, then each island; readIslandList reads them back with a cap of 512.
     */
    private static void writeIslandList(FriendlyByteBuf buffer, List<IslandView> islands) {
        buffer.m_130130_(islands.size());
        islands.forEach(island -> island.encode(buffer));
    }

    /**
     * Rejects a count below 0 or above 512 before reading any island, and returns an unmodifiable
     * copy.
     */
    private static List<IslandView> readIslandList(FriendlyByteBuf buffer) {
        int size = boundedSize(buffer, 512); List<IslandView> islands = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            islands.add(IslandView.decode(buffer));
        }
        return List.copyOf(islands);
    }

    /**
     * One island row: id, name, center coordinates, precomputed distance from the player, and one
     * of the state constants.
     */
    public record IslandView(String id, String name, int x, int z, int distance, byte state) {
        private void encode(FriendlyByteBuf buffer) {
            // The id has a limit of 128 on both write and read; the field order must match decode.
            buffer.m_130072_(id, 128); buffer.m_130070_(name);
            buffer.writeInt(x); buffer.writeInt(z); buffer.m_130130_(distance);
            buffer.writeByte(state);
        }

        private static IslandView decode(FriendlyByteBuf buffer) {
            return new IslandView(buffer.m_130136_(128), buffer.m_130277_(),
                    buffer.readInt(), buffer.readInt(), buffer.m_130242_(), buffer.readByte());
        }
    }

    /**
     * Summary of the current island; decode accepts at most 32 tasks.
     */
    public record CurrentIsland(String name, String sea, int completedTasks,
                                int requiredTasks, boolean completed, List<TaskView> tasks) {
        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130070_(name); buffer.m_130070_(sea); buffer.m_130130_(completedTasks);
            buffer.m_130130_(requiredTasks); buffer.writeBoolean(completed);
            buffer.m_130130_(tasks.size()); tasks.forEach(task -> task.encode(buffer));
        }

        private static CurrentIsland decode(FriendlyByteBuf buffer) {
            String name = buffer.m_130277_(); String sea = buffer.m_130277_();
            int completedTasks = buffer.m_130242_(); int requiredTasks = buffer.m_130242_();
            boolean completed = buffer.readBoolean(); int size = boundedSize(buffer, 32);
            List<TaskView> tasks = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                tasks.add(TaskView.decode(buffer));
            }
            return new CurrentIsland(name, sea, completedTasks, requiredTasks, completed,
                    List.copyOf(tasks));
        }
    }

    /**
     * Progress line for one task; encode and decode use the same four-field order.
     */
    public record TaskView(String labelKey, int progress, int target, boolean completed) {
        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130070_(labelKey); buffer.m_130130_(progress);
            buffer.m_130130_(target); buffer.writeBoolean(completed);
        }

        private static TaskView decode(FriendlyByteBuf buffer) {
            return new TaskView(buffer.m_130277_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.readBoolean());
        }
    }

    /**
     * Reads a count with m_130242_ and throws IllegalArgumentException if it is negative or above
     * maximum, so a corrupt count cannot size an ArrayList or drive a long read loop.
     */
    private static int boundedSize(FriendlyByteBuf buffer, int maximum) {
        int size = buffer.m_130242_();
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Invalid Log Pose list size " + size);
        }
        return size;
    }

    /**
     * Quest row sent to the client. Each string has its own length limit, applied the same way on
     * write and read: 64 for id, 128 for the keys and island id, and 256 for the island name.
     */
    public record QuestView(String id, String labelKey, String descriptionKey, String islandId,
                            String islandName, int x, int z, int progress, int target,
                            double rewardDoriki, long rewardBelly, boolean ready,
                            boolean rewardPending, boolean legacy) {
        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130072_(id, 64); buffer.m_130072_(labelKey, 128);
            buffer.m_130072_(descriptionKey, 128); buffer.m_130072_(islandId, 128);
            buffer.m_130072_(islandName, 256); buffer.writeInt(x); buffer.writeInt(z);
            buffer.m_130130_(progress); buffer.m_130130_(target);
            buffer.writeDouble(rewardDoriki); buffer.writeLong(rewardBelly);
            buffer.writeBoolean(ready); buffer.writeBoolean(rewardPending);
            buffer.writeBoolean(legacy);
        }

        private static QuestView decode(FriendlyByteBuf buffer) {
            return new QuestView(buffer.m_130136_(64), buffer.m_130136_(128),
                    buffer.m_130136_(128), buffer.m_130136_(128), buffer.m_130136_(256),
                    buffer.readInt(), buffer.readInt(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.readDouble(), buffer.readLong(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }
    }
}
