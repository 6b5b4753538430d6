package br.com.zalrerix.ompworld.crew;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.claim.IslandClaim;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The world's backup of Mine Mine no Mi's crews, kept in the overworld's saved data apart from
 * Mine Mine no Mi's own. Lookups fall back on it and restoreMissingCrews puts it back into the
 * live data.
 */
public final class CrewPersistenceStore extends SavedData {
    private static final String DATA_NAME = "ompworld_crew_snapshots";
    private final List<CrewSnapshot> crews = new ArrayList<>();

    /**
     * With no server running there is no world, so nothing is stored.
     */
    private static CrewPersistenceStore get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_() == null) return null;
        return server.m_129783_().m_8895_().m_164861_(CrewPersistenceStore::load, CrewPersistenceStore::new, DATA_NAME);
    }

    private static List<CrewSnapshot> stored() {
        CrewPersistenceStore store = get();
        return store == null ? List.of() : store.crews;
    }

    public static CrewPersistenceStore load(CompoundTag tag) {
        CrewPersistenceStore store = new CrewPersistenceStore();
        ListTag crews = tag.m_128437_("crews", 10);
        for (int i = 0; i < crews.size(); i++) {
            CompoundTag crew = crews.m_128728_(i);
            List<CrewMemberSnapshot> members = new ArrayList<>();
            ListTag list = crew.m_128437_("members", 10);
            for (int j = 0; j < list.size(); j++) {
                CompoundTag member = list.m_128728_(j);
                UUID uuid = member.m_128403_("uuid") ? member.m_128342_("uuid") : null;
                members.add(new CrewMemberSnapshot(uuid, member.m_128461_("username"), member.m_128471_("captain")));
            }
            store.crews.add(new CrewSnapshot(crew.m_128461_("name"), crew.m_128454_("creationDate"), members));
        }
        return store;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag crews = new ListTag();
        for (CrewSnapshot snapshot : this.crews) {
            CompoundTag crew = new CompoundTag();
            crew.m_128359_("name", snapshot.name());
            crew.m_128356_("creationDate", snapshot.creationDate());
            ListTag members = new ListTag();
            for (CrewMemberSnapshot member : snapshot.members()) {
                CompoundTag entry = new CompoundTag();
                if (member.uuid() != null) entry.m_128362_("uuid", member.uuid());
                entry.m_128359_("username", member.username() == null ? "" : member.username());
                entry.m_128379_("captain", member.captain());
                members.add(entry);
            }
            crew.m_128365_("members", members);
            crews.add(crew);
        }
        tag.m_128365_("crews", crews);
        return tag;
    }

    public static Optional<CrewSnapshot> crewForMember(UUID playerId) {
        if (playerId == null) return Optional.empty();
        return stored().stream()
                .filter(crew -> crew.members().stream().anyMatch(member -> playerId.equals(member.uuid())))
                .findFirst();
    }

    /**
     * Names are compared normalized, so a claim's owner id such as "red_hats" finds "Red Hats".
     */
    public static Optional<CrewSnapshot> crewByName(String name) {
        String key = IslandClaim.normalizeCrew(name);
        if (key.isBlank()) return Optional.empty();
        return stored().stream().filter(crew -> IslandClaim.normalizeCrew(crew.name()).equals(key)).findFirst();
    }

    /**
     * Returns how many live crews were created or changed from the backup.
     */
    public static int restoreMissingCrews() {
        List<CrewSnapshot> snapshots = stored();
        return snapshots.isEmpty() ? 0 : MineMineNoMiBridge.restoreMissingCrews(snapshots);
    }

    /**
     * Replaces the backup with the live crews. Without the crew API the live list reads empty, so
     * the backup is kept as it is.
     */
    public static void saveCurrent(String reason) {
        CrewPersistenceStore store = get();
        if (store == null || !MineMineNoMiBridge.crewApiAvailable()) return;
        store.crews.clear();
        store.crews.addAll(MineMineNoMiBridge.crewSnapshots());
        store.m_77762_();
        OmpWorld.LOGGER.info("Crew backup saved ({}): {} crews.", reason, store.crews.size());
    }
}
