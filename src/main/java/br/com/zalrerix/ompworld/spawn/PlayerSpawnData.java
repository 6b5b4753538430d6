/*
 * Keeps, per player UUID, which starter island they are assigned to, whether their first arrival
 * is still pending, and whether their starter choice is closed, and stores all of it in the world
 * save. get resolves one shared instance, and load and the save method translate the three
 * collections to and from NBT. The assignment methods pick islands through UniqueIslandCatalog,
 * sending new players to the starter with the fewest assignments. Each method that changes state
 * flags the data dirty so the next save writes it.
 */
package br.com.zalrerix.ompworld.spawn;

import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerSpawnData extends SavedData {
    private static final String DATA_NAME = "ompworld_player_spawns";
    private final Map<UUID, String> assignments = new HashMap<>();
    private final Set<UUID> closedStarterChoices = new HashSet<>();
    private final Set<UUID> pendingInitialSpawns = new HashSet<>();

    /**
     * Always goes through the server's overworld data storage, so all callers share one instance
     * whatever level they pass. It is created empty when nothing is saved yet.
     */
    public static PlayerSpawnData get(ServerLevel anyLevel) {
        return anyLevel.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerSpawnData::load, PlayerSpawnData::new, DATA_NAME);
    }

    public static PlayerSpawnData load(CompoundTag tag) {
        PlayerSpawnData data = new PlayerSpawnData();
        // Type 10 selects compound entries. Entries missing the UUID or the island string are
        // skipped, and the pending flag is read only for kept entries.
        ListTag list = tag.m_128437_("assignments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128403_("uuid") && entry.m_128441_("island")) {
                data.assignments.put(entry.m_128342_("uuid"), entry.m_128461_("island"));
                if (entry.m_128471_("initialSpawnPending")) {
                    data.pendingInitialSpawns.add(entry.m_128342_("uuid"));
                }
            }
        }
        // Type 8 selects string entries. Any string that does not parse as a UUID is dropped
        // without failing the load.
        ListTag closedList = tag.m_128437_("closedStarterChoices", 8);
        for (int i = 0; i < closedList.size(); i++) {
            try {
                data.closedStarterChoices.add(UUID.fromString(closedList.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        assignments.forEach((uuid, islandId) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", uuid);
            entry.m_128359_("island", islandId);
            // The pending flag lives inside each assignment entry, so a pending UUID with no
            // assignment is not saved.
            entry.m_128379_("initialSpawnPending", pendingInitialSpawns.contains(uuid));
            list.add(entry);
        });
        tag.m_128365_("assignments", list);
        ListTag closedList = new ListTag();
        closedStarterChoices.forEach(uuid -> closedList.add(StringTag.m_129297_(uuid.toString())));
        tag.m_128365_("closedStarterChoices", closedList);
        return tag;
    }

    public boolean hasAssignment(UUID uuid) {
        return assignments.containsKey(uuid);
    }

    public boolean initialSpawnPending(UUID uuid) {
        return pendingInitialSpawns.contains(uuid);
    }

    public void completeInitialSpawn(UUID uuid) {
        if (pendingInitialSpawns.remove(uuid)) {
            m_77762_();
        }
    }

    public IslandDefinition assignIfAbsent(UUID uuid) {
        String islandId = assignments.get(uuid);
        // Also reassigns when the stored id is no longer in the catalog. A fresh assignment marks
        // the first spawn as pending.
        if (islandId == null || UniqueIslandCatalog.byId(islandId).isEmpty()) {
            islandId = chooseStarter(null);
            assignments.put(uuid, islandId);
            pendingInitialSpawns.add(uuid);
            m_77762_();
        }

        return UniqueIslandCatalog.byId(islandId).orElse(UniqueIslandCatalog.EAST_BLUE_STARTER);
    }

    /**
     * Moves the player to the least-populated starter other than the current one and leaves the
     * pending and closed-choice state as they are. With starters A, B and C counted 2, 0 and 0 and
     * current B, the result is C.
     */
    public IslandDefinition reroll(UUID uuid) {
        String current = assignments.get(uuid);
        String islandId = chooseStarter(current);
        assignments.put(uuid, islandId);
        m_77762_();
        return UniqueIslandCatalog.byId(islandId).orElse(UniqueIslandCatalog.EAST_BLUE_STARTER);
    }

    public IslandDefinition assignStarter(UUID uuid, IslandDefinition island) {
        // A null island, or one that is not a starter, falls back to the East Blue starter.
        IslandDefinition starter = island == null || !island.starterIsland()
                ? UniqueIslandCatalog.EAST_BLUE_STARTER
                : island;
        assignments.put(uuid, starter.id());
        m_77762_();
        return starter;
    }

    public Optional<IslandDefinition> assignedIsland(UUID uuid) {
        return Optional.ofNullable(assignments.get(uuid)).flatMap(UniqueIslandCatalog::byId);
    }

    public boolean starterChoiceOpen(UUID uuid) {
        return !closedStarterChoices.contains(uuid);
    }

    public void closeStarterChoice(UUID uuid) {
        if (uuid != null && closedStarterChoices.add(uuid)) {
            m_77762_();
        }
    }

    public int countFor(String islandId) {
        int count = 0;
        for (String assigned : assignments.values()) {
            if (assigned.equals(islandId)) {
                count++;
            }
        }
        return count;
    }

    // Picks the least-populated starter island, optionally skipping one.
    private String chooseStarter(String excludedIslandId) {
        // On a tie, the first equal element the stream meets wins. If every starter is filtered
        // out, the East Blue starter id is returned even when it is the excluded one.
        return UniqueIslandCatalog.starters().stream()
                .filter(island -> excludedIslandId == null || !island.id().equals(excludedIslandId))
                .min(Comparator.comparingInt(island -> countFor(island.id())))
                .orElse(UniqueIslandCatalog.EAST_BLUE_STARTER)
                .id();
    }
}
