/*
 * Builds a per-player snapshot of island claims, unique fruit locks and the top Black Blade
 * forgers, then writes it as a properties file under the config directory. export fills one map
 * keyed by player UUID in three passes (claims, then fruit locks, then the leaderboard), and each
 * pass creates an entry the first time it sees a UUID and sets only its own fields. The map is
 * then flattened into "players.<uuid>.<field>" keys and stored, and an I/O failure is logged
 * instead of thrown. The only shared state is a static flag that limits the leaderboard warning to
 * a single log entry.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.fruit.UniqueFruitData;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;

public final class ClaimTitleExporter {
    private static final Path EXPORT_PATH = Path.of("config", "ompworld", "claim-title-stats.properties");
    private static final String BLACK_BLADE_LEADERBOARD = "com.yumixlove.blackblades.data.BlackBladeLeaderboard";
    /**
     * Set on the first leaderboard read failure and never cleared, so later exports fail quietly.
     */
    private static boolean blackBladeFailureLogged;

    private ClaimTitleExporter() {}

    public static void export(ServerLevel level) {
        IslandClaimsData data = IslandClaimsData.get(level);
        // The merge function keeps the first island for a duplicate id, so toMap does not throw on
        // duplicates.
        Map<String, IslandDefinition> islands = OnePieceGeography.allClaimIslands(level.m_7328_()).stream()
            .collect(Collectors.toMap(IslandDefinition::id, island -> island, (left, right) -> left));
        Map<UUID, PlayerTitleStats> players = new HashMap<>();

        for (IslandClaim claim : data.allClaims()) {
            if (!claim.hasOwner()) continue;

            // Crew claims credit the captain; any other owner type yields null and the claim is
            // dropped.
            UUID target = titlePlayer(claim);
            if (target == null) continue;
            IslandDefinition island = islands.get(claim.islandId);
            // An unknown island id still counts toward islandCount under its raw id, but it never
            // reaches the claimed lists.
            String islandName = island == null ? claim.islandId : island.displayName();
            // The name from the first claim seen for a player is kept, because this pass never
            // calls updateName.
            PlayerTitleStats stats = players.computeIfAbsent(
                target,
                ignored -> new PlayerTitleStats(target, claim.ownerName)
            );
            // Every owned claim is counted, including unknown or non-claimable islands, so
            // islandCount can exceed the size of claimedIslandIds.
            stats.islandCount++;
            if (island != null && island.claimable()) {
                stats.claimedIslandIds.add(island.id());
                stats.claimedIslandNames.add(islandName);
                if (island.unique()) {
                    stats.specialIslands.add(islandName);
                }
            }
        }

        // A player with several locks ends up with the newest one, because setFruit skips older
        // ones; for equal times the later lock in iteration wins.
        for (UniqueFruitData.FruitLock lock : UniqueFruitData.get(level).locks()) {
            PlayerTitleStats stats = players.computeIfAbsent(
                lock.owner(),
                ignored -> new PlayerTitleStats(lock.owner(), lock.ownerName())
            );
            stats.updateName(lock.ownerName());
            stats.setFruit(lock);
        }

        List<BlackBladeLeader> blackBladeLeaders = blackBladeLeaders(level);
        for (int i = 0; i < blackBladeLeaders.size(); i++) {
            BlackBladeLeader leader = blackBladeLeaders.get(i);
            PlayerTitleStats stats = players.computeIfAbsent(
                leader.uuid(),
                ignored -> new PlayerTitleStats(leader.uuid(), leader.name())
            );
            stats.updateName(leader.name());
            // The leader list is sorted best-first, so index 0 becomes rank 1; players outside the
            // list keep rank 0 and count 0.
            stats.blackBladeRank = i + 1;
            stats.blackBladeCount = leader.count();
        }

        Properties properties = new Properties();
        properties.setProperty("generatedAt", Long.toString(System.currentTimeMillis()));
        properties.setProperty("playerCount", Integer.toString(players.size()));
        for (PlayerTitleStats stats : players.values()) {
            String prefix = "players." + stats.uuid.toString().toLowerCase(Locale.ROOT) + ".";
            // Properties rejects null values, so a missing name is written as an empty string.
            properties.setProperty(prefix + "name", stats.name == null ? "" : stats.name);
            properties.setProperty(prefix + "islandCount", Integer.toString(stats.islandCount));
            properties.setProperty(prefix + "specialCount", Integer.toString(stats.specialIslands.size()));
            properties.setProperty(prefix + "specialNames", String.join("|", stats.specialIslands));
            properties.setProperty(prefix + "claimedIslandIds", String.join("|", stats.claimedIslandIds));
            properties.setProperty(prefix + "claimedIslandNames", String.join("|", stats.claimedIslandNames));
            // Players without a fruit lock export the default empty id and 0 lives.
            properties.setProperty(prefix + "fruitId", stats.fruitId);
            properties.setProperty(prefix + "fruitLives", Integer.toString(stats.fruitLives));
            properties.setProperty(prefix + "blackBladeRank", Integer.toString(stats.blackBladeRank));
            properties.setProperty(prefix + "blackBladeCount", Integer.toString(stats.blackBladeCount));
        }

        try {
            Files.createDirectories(EXPORT_PATH.getParent());
            // The default open options truncate an existing file, so each export fully replaces
            // the previous one.
            try (OutputStream output = Files.newOutputStream(EXPORT_PATH)) {
                properties.store(output, "ZalreRix island title export");
            }
        } catch (IOException exception) {
            OmpWorld.LOGGER.warn("Could not export island title stats to {}", EXPORT_PATH, exception);
        }
    }

    private static UUID titlePlayer(IslandClaim claim) {
        if ("player".equals(claim.ownerType)) return claim.ownerPlayer;
        if ("crew".equals(claim.ownerType)) return claim.ownerCaptain;
        return null;
    }

    /**
     * Reads the forge leaderboard by reflection, so the class is needed only at run time. It calls
     * the static get(level) method, then getEntries(), reads the public forgerUUID, forgerName and
     * forgeTime fields of each entry, totals them per UUID, and returns at most two leaders.
     */
    private static List<BlackBladeLeader> blackBladeLeaders(ServerLevel level) {
        try {
            Class<?> leaderboardClass = Class.forName(BLACK_BLADE_LEADERBOARD);
            Method get = leaderboardClass.getMethod("get", ServerLevel.class);
            Method getEntries = leaderboardClass.getMethod("getEntries");
            Object leaderboard = get.invoke(null, level);
            Object rawEntries = getEntries.invoke(leaderboard);
            // A non-list result is treated as an empty leaderboard rather than an error.
            if (!(rawEntries instanceof List<?> entries)) return List.of();

            Map<UUID, BlackBladeAggregate> totals = new HashMap<>();
            for (Object entry : entries) {
                if (entry == null) continue;
                Field uuidField = entry.getClass().getField("forgerUUID");
                Field nameField = entry.getClass().getField("forgerName");
                Field timeField = entry.getClass().getField("forgeTime");

                Object uuidValue = uuidField.get(entry);
                if (!(uuidValue instanceof UUID uuid)) continue;

                // A null name becomes the text "null", which record then ignores.
                String name = String.valueOf(nameField.get(entry));
                long forgeTime = timeField.getLong(entry);
                totals.computeIfAbsent(uuid, BlackBladeAggregate::new).record(name, forgeTime);
            }

            // The order is most forges first, then the earliest first forge, then the name
            // ignoring case, then the UUID text. For example, A and B both with 3 forges, first at
            // 200 and 100 respectively, rank as B first and A second.
            return totals.values().stream()
                .sorted(Comparator
                    .comparingInt(BlackBladeAggregate::count).reversed()
                    .thenComparingLong(BlackBladeAggregate::firstForge)
                    .thenComparing(BlackBladeAggregate::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(aggregate -> aggregate.uuid().toString()))
                .limit(2)
                .map(aggregate -> new BlackBladeLeader(aggregate.uuid(), aggregate.name(), aggregate.count()))
                .toList();
        } catch (ClassNotFoundException ignored) {
            // The leaderboard class being absent is an expected case, so it returns empty without
            // logging.
            return List.of();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!blackBladeFailureLogged) {
                blackBladeFailureLogged = true;
                OmpWorld.LOGGER.warn("Could not read the BlackBlades forge leaderboard for title export.", exception);
            }
            return List.of();
        }
    }

    /**
     * Mutable per-player accumulator; fields that no source touches keep their defaults, and those
     * defaults are what gets exported.
     */
    private static final class PlayerTitleStats {
        private final UUID uuid;
        private String name;
        private int islandCount;
        private final List<String> specialIslands = new ArrayList<>();
        private final List<String> claimedIslandIds = new ArrayList<>();
        private final List<String> claimedIslandNames = new ArrayList<>();
        private String fruitId = "";
        private int fruitLives;
        /**
         * Starting at Long.MIN_VALUE lets the first lock always pass the age check in setFruit.
         */
        private long fruitAcquiredAt = Long.MIN_VALUE;
        private int blackBladeRank;
        private int blackBladeCount;

        private PlayerTitleStats(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        private void updateName(String candidate) {
            if (candidate != null && !candidate.isBlank()) name = candidate;
        }

        private void setFruit(UniqueFruitData.FruitLock lock) {
            // Older locks are skipped; a lock with an equal time still replaces the current one.
            if (lock.acquiredAtMillis() < fruitAcquiredAt) return;
            fruitId = lock.fruitId();
            fruitLives = lock.livesRemaining();
            fruitAcquiredAt = lock.acquiredAtMillis();
        }
    }

    private record BlackBladeLeader(UUID uuid, String name, int count) {}

    /**
     * Running tally for one forger while the leaderboard entries are scanned.
     */
    private static final class BlackBladeAggregate {
        private final UUID uuid;
        private String name;
        private int count;
        /**
         * Starting at Long.MAX_VALUE means the first recorded forge time always replaces it.
         */
        private long firstForge = Long.MAX_VALUE;

        private BlackBladeAggregate(UUID uuid) {
            this.uuid = uuid;
            // The UUID text serves as the name until an entry supplies a usable one.
            this.name = uuid.toString();
        }

        private void record(String candidateName, long forgeTime) {
            count++;
            // Blank names and the literal "null" are ignored; otherwise the last usable name seen
            // wins.
            if (candidateName != null && !candidateName.isBlank() && !"null".equals(candidateName)) {
                name = candidateName;
            }
            firstForge = Math.min(firstForge, forgeTime);
        }

        private UUID uuid() {
            return uuid;
        }

        private String name() {
            return name;
        }

        private int count() {
            return count;
        }

        private long firstForge() {
            return firstForge;
        }
    }
}
