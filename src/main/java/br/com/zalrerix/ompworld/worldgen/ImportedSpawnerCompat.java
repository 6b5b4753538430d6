/*
 * Rewrites chunk data as it loads on the server, so that spawners and poneglyphs in imported
 * islands are brought into the form this mod expects. Each block-entity entry goes through two
 * handlers, and at most one of them acts on it. A poneglyph gets a one-time snapshot of itself
 * stored under ForgeData. A spawner whose entity is one of SOURCE_IDS has its SpawnData and
 * SpawnPotentials rewritten through selectedId, and both the untouched spawner and the rewritten
 * choice are archived in ForgeData. Malformed tags throw IllegalArgumentException instead of being
 * skipped.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.claim.IslandAccess;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ompworld")
public final class ImportedSpawnerCompat {

    /**
     * ForgeData keys. ORIGINAL holds the spawner as it was before its first rewrite, SELECTED the
     * rewritten SpawnData/SpawnPotentials, and VERSION the archive format 1. The two GLYPH keys do
     * the same job for poneglyphs.
     */
    public static final String ORIGINAL = "ompworld_original_spawner";
    public static final String SELECTED = "ompworld_selected_spawner";
    public static final String VERSION = "ompworld_spawner_compat_version";
    public static final String ORIGINAL_GLYPH = "ompworld_original_poneglyph";
    public static final String GLYPH_VERSION = "ompworld_poneglyph_archive_version";

    /**
     * Spawner entity IDs that trigger a rewrite. selectedId renames only the gun and sword
     * pirates; pirate_captain and humandrill keep their IDs but are still archived.
     */
    private static final Set<String> SOURCE_IDS = Set.of(
            "mineminenomi:humandrill",
            "mineminenomi:pirate_captain",
            "mineminenomi:pirate_with_gun",
            "mineminenomi:pirate_with_sword");

    private ImportedSpawnerCompat() {
    }

    @SubscribeEvent
    public static void onChunkDataLoad(ChunkDataEvent.Load event) {
        // Leaves every other load untouched: non-server levels, levels failing the m_46472_
        // comparison with Level.f_46428_, non One Piece worlds, and worlds with importedIslands
        // turned off.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || !IslandAccess.isOnePieceWorld(level)
                || !WorldOptions.forLevel(level).importedIslands()) {
            return;
        }

        int changed = normalizeChunk(event.getData());
        // m_8092_(true) is called only when at least one entry changed, so unchanged chunks are
        // not flagged.
        if (changed > 0) {
            event.getChunk().m_8092_(true);
        }
    }

    public static int normalizeChunk(CompoundTag root) {
        // Accepts both chunk layouts: entries nested under a Level compound, or at the root.
        CompoundTag level = root.m_128425_("Level", 10)
                ? root.m_128469_("Level")
                : root;
        // Reads the block_entities list when it exists as a list, otherwise falls back to
        // TileEntities.
        String key = level.m_128425_("block_entities", 9) ? "block_entities" : "TileEntities";
        ListTag entities = level.m_128437_(key, 10);
        int changed = 0;
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.m_128728_(i);
            // The || short-circuits, so an entry archived as a poneglyph never reaches
            // normalizeSpawner. The two ID checks exclude each other, so each entry is handled at
            // most once and counted at most once.
            if (archivePoneglyph(entity) || normalizeSpawner(entity)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Returns true only on the first pass over a poneglyph. A compound already stored under
     * ORIGINAL_GLYPH means the work is done; any other type under that key, or a ForgeData that is
     * not a compound, throws.
     */
    public static boolean archivePoneglyph(CompoundTag entity) {
        if (!entity.m_128461_("id").equals("mineminenomi:poneglyph")) {
            return false;
        }
        if (entity.m_128441_("ForgeData") && !entity.m_128425_("ForgeData", 10)) {
            throw new IllegalArgumentException("Poneglyph ForgeData must be a compound");
        }
        CompoundTag forge = entity.m_128469_("ForgeData");
        if (forge.m_128441_(ORIGINAL_GLYPH)) {
            if (forge.m_128425_(ORIGINAL_GLYPH, 10)) {
                return false;
            }
            throw new IllegalArgumentException("Invalid Poneglyph archive type");
        }

        CompoundTag persistent = forge.m_6426_();
        // The snapshot of the entity is taken before ForgeData is replaced on it, so the archive
        // holds the entity as it was loaded.
        persistent.m_128365_(ORIGINAL_GLYPH, entity.m_6426_());
        persistent.m_128405_(GLYPH_VERSION, 1);
        entity.m_128365_("ForgeData", persistent);
        return true;
    }

    /**
     * Maps pirate_with_gun and pirate_with_sword to pirate_grunt and returns any other ID as
     * given; for example, pirate_captain stays pirate_captain.
     */
    public static String selectedId(String id) {
        return id.equals("mineminenomi:pirate_with_gun")
                        || id.equals("mineminenomi:pirate_with_sword")
                ? "mineminenomi:pirate_grunt"
                : id;
    }

    public static boolean normalizeSpawner(CompoundTag entity) {
        // Both spawner block IDs are accepted, and the spawner must have a compound SpawnData or
        // it is skipped.
        if (!Set.of("minecraft:mob_spawner", "minecraft:spawner").contains(entity.m_128461_("id"))) {
            return false;
        }
        if (!entity.m_128425_("SpawnData", 10)) {
            return false;
        }

        CompoundTag spawnData = entity.m_128469_("SpawnData");
        // The entity ID is read from SpawnData.entity when that compound exists, else from
        // SpawnData itself.
        CompoundTag payload = spawnData.m_128425_("entity", 10)
                ? spawnData.m_128469_("entity")
                : spawnData;
        CompoundTag forge = entity.m_128469_("ForgeData");
        boolean alreadyArchived = forge.m_128425_(ORIGINAL, 10);
        String sourceId = payload.m_128461_("id");
        // Proceeds for a source ID, or for pirate_grunt only when ORIGINAL is already a compound.
        // A spawner this code rewrote earlier is therefore revisited, while a native pirate_grunt
        // spawner is left alone.
        if (!SOURCE_IDS.contains(sourceId)
                && (!sourceId.equals("mineminenomi:pirate_grunt") || !alreadyArchived)) {
            return false;
        }

        if (entity.m_128441_("ForgeData") && !entity.m_128425_("ForgeData", 10)) {
            throw new IllegalArgumentException("Spawner ForgeData must be a compound");
        }
        // An ORIGINAL or SELECTED of the wrong type throws instead of being replaced.
        if (forge.m_128441_(ORIGINAL) && !alreadyArchived) {
            throw new IllegalArgumentException("Existing spawner archive has invalid type");
        }
        if (forge.m_128441_(SELECTED) && !forge.m_128425_(SELECTED, 10)) {
            throw new IllegalArgumentException("Existing selected spawner archive has invalid type");
        }

        // before serves twice: it is archived as ORIGINAL on the first pass, and it is compared at
        // the end to decide the return value.
        CompoundTag before = entity.m_6426_();
        CompoundTag selectedData = modernData(spawnData);
        ListTag selectedPotentials = new ListTag();
        if (entity.m_128441_("SpawnPotentials") && !entity.m_128425_("SpawnPotentials", 9)) {
            throw new IllegalArgumentException("Spawner potentials must be a list");
        }
        ListTag potentials = entity.m_128437_("SpawnPotentials", 10);
        // An empty list has no element type, so only non-empty lists are checked for compound
        // entries.
        if (entity.m_128423_("SpawnPotentials") instanceof ListTag tags
                && (!tags.isEmpty() && tags.m_7264_() != 10)) {
            throw new IllegalArgumentException("Spawner potential entries must be compounds");
        }
        // Each potential is either modern (a data compound plus an int weight) or legacy (an
        // Entity compound plus an int Weight, both keys then removed); both become data/weight,
        // other keys stay, and a weight of zero or less throws. Example:
        // {Entity:{id:pirate_with_sword},Weight:5} becomes
        // {data:{entity:{id:pirate_grunt}},weight:5}.
        for (int index = 0; index < potentials.size(); index++) {
            CompoundTag source = potentials.m_128728_(index);
            CompoundTag result = source.m_6426_();
            int weight;
            CompoundTag data;
            if (source.m_128425_("data", 10)) {
                if (!source.m_128425_("weight", 3)) {
                    throw new IllegalArgumentException("Missing integer modern spawn weight");
                }
                weight = source.m_128451_("weight");
                data = modernData(source.m_128469_("data"));
            } else if (source.m_128425_("Entity", 10)
                    && source.m_128425_("Weight", 3)) {
                weight = source.m_128451_("Weight");
                data = modernData(source.m_128469_("Entity"));
                result.m_128473_("Entity");
                result.m_128473_("Weight");
            } else {
                throw new IllegalArgumentException("Missing legacy spawn payload/weight");
            }
            if (weight <= 0) {
                throw new IllegalArgumentException("Spawner weight must be positive");
            }
            result.m_128365_("data", data);
            result.m_128405_("weight", weight);
            selectedPotentials.add(result);
        }

        CompoundTag persistent = forge.m_6426_();
        // ORIGINAL and VERSION are written only on the first pass, and an existing SELECTED
        // compound is kept, so later passes never overwrite either archive.
        if (!alreadyArchived) {
            persistent.m_128365_(ORIGINAL, before.m_6426_());
            persistent.m_128405_(VERSION, 1);
        }
        if (!persistent.m_128425_(SELECTED, 10)) {
            CompoundTag selected = new CompoundTag();
            selected.m_128365_("SpawnData", selectedData.m_6426_());
            // SpawnPotentials is written only when the spawner already had it, so a spawner
            // without potentials does not gain an empty list.
            if (entity.m_128441_("SpawnPotentials")) {
                selected.m_128365_("SpawnPotentials", selectedPotentials.m_6426_());
            }
            persistent.m_128365_(SELECTED, selected);
        }

        entity.m_128365_("SpawnData", selectedData);
        if (entity.m_128441_("SpawnPotentials")) {
            entity.m_128365_("SpawnPotentials", selectedPotentials);
        }
        entity.m_128365_("ForgeData", persistent);
        // A repeat pass that produces identical data returns false, which keeps the chunk count
        // accurate.
        return !entity.equals(before);
    }

    /**
     * Brings spawn data into the {entity:{...}} shape. If an entity compound exists it is edited
     * in place within the result; otherwise the source is wrapped under a new entity key. The
     * entity ID then goes through selectedId, and an empty ID throws.
     */
    private static CompoundTag modernData(CompoundTag source) {
        CompoundTag result;
        CompoundTag entity;
        if (source.m_128425_("entity", 10)) {
            result = source.m_6426_();
            entity = result.m_128469_("entity");
        } else {
            result = new CompoundTag();
            entity = source.m_6426_();
            result.m_128365_("entity", entity);
        }
        String id = entity.m_128461_("id");
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Missing spawn entity ID");
        }
        entity.m_128359_("id", selectedId(id));
        return result;
    }
}
