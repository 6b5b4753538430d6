/*
 * Gives the supplies loot table to vanilla barrels that a bundled index lists for chunks of
 * imported islands, but only to barrels with no loot table, no items, no custom name and an empty
 * lock. When a chunk loads, its packed barrel positions are looked up, matching block entities get
 * the table, and the chunk is marked dirty. When it saves, the migration flag is written, so later
 * loads skip the pass. The index is read from a CSV resource, shifted by the island layout of the
 * active world options, and cached per options object. LootrBarrels reuses the lookup and matching
 * helpers.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.BundledWorldResources;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.WorldMapLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Assigns the supplies loot table to unclaimed barrels of imported islands. */
@Mod.EventBusSubscriber(modid = "ompworld")
public final class ImportedBarrelLoot {
    public static final ResourceLocation SUPPLIES = new ResourceLocation("ompworld", "containers/barrel_supplies");
    /**
     * Chunk-level flag written on save. Once it is present, onLoad stops assigning tables, and
     * LootrBarrels.prepare only takes barrels that already carry SUPPLIES.
     */
    static final String MIGRATED = "ompworld_barrel_loot_v1";
    private static final String INDEX = "data/ompworld/extracted_islands/imported_barrels.csv";
    /**
     * Last loaded index. It is volatile so that the unsynchronized read in positions sees a fully
     * built Index published by load.
     */
    private static volatile Index cached;

    private ImportedBarrelLoot() {}

    @SubscribeEvent
    public static void onLoad(ChunkDataEvent.Load event) {
        CompoundTag data = event.getData();
        // A pending-conversion record left by LootrBarrels.prepare marks the chunk dirty, even in
        // chunks that are already migrated.
        if (data.m_128441_(LootrBarrels.CHANGED)) event.getChunk().m_8092_(true);
        if (data.m_128471_(MIGRATED)) return;

        char[] positions = positions(event);
        // Null when the world doesn't use imported islands or the chunk has no indexed barrels.
        if (positions == null) return;

        ListTag blockEntities = data.m_128437_("block_entities", 10);
        for (int index = 0; index < blockEntities.size(); index++) {
            CompoundTag blockEntity = blockEntities.m_128728_(index);
            if (mappedVanillaBarrel(blockEntity, positions) && unclaimed(blockEntity))
                blockEntity.m_128359_("LootTable", SUPPLIES.toString());
        }

        // Mark the chunk dirty so the assigned loot tables are saved.
        event.getChunk().m_8092_(true);
    }

    @SubscribeEvent
    public static void onSave(ChunkDataEvent.Save event) {
        // Every indexed chunk is flagged on save, whether or not any barrel matched, so later
        // loads skip the assignment.
        if (positions(event) != null) event.getData().m_128379_(MIGRATED, true);
    }

    private static char[] positions(ChunkDataEvent event) {
        return event.getLevel() instanceof ServerLevel level
                ? positions(level, event.getChunk().m_7697_())
                : null;
    }

    /**
     * Packs the position into the index format: y in the high byte, then the in-chunk z and x in
     * four bits each. For example, x=35, y=64, z=-3 gives 64<<8 | 13<<4 | 3 = 16595. Heights
     * outside 0..255 are rejected so the value fits a char, and the binary search relies on load
     * keeping each array strictly ascending.
     */
    static boolean mappedVanillaBarrel(CompoundTag blockEntity, char[] positions) {
        if (!"minecraft:barrel".equals(blockEntity.m_128461_("id"))) return false;

        int y = blockEntity.m_128451_("y");
        if (y < 0 || y > 255) return false;

        int packed = y << 8
                | (blockEntity.m_128451_("z") & 0xf) << 4
                | (blockEntity.m_128451_("x") & 0xf);
        return Arrays.binarySearch(positions, (char) packed) >= 0;
    }

    static boolean unclaimed(CompoundTag blockEntity) {
        return !blockEntity.m_128441_("LootTable")
                && blockEntity.m_128437_("Items", 10).isEmpty()
                && !blockEntity.m_128441_("CustomName")
                && blockEntity.m_128461_("Lock").isEmpty();
    }

    /**
     * Returns null when the generator is not a OnePieceChunkGenerator or imported islands are off.
     * Otherwise it returns the chunk's sorted positions, or null if the index has no entry for the
     * chunk. The cache is reused only for the identical options object.
     */
    static char[] positions(ServerLevel level, ChunkPos chunk) {
        if (!(level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator generator)
                || !generator.worldOptions().importedIslands())
            return null;

        WorldOptions options = generator.worldOptions();
        Index index = cached;
        if (index == null || index.options() != options) index = load(options);
        return index.byChunk().get(chunk.m_45588_());
    }

    /**
     * Double-checked: a thread that waited on the lock returns the index that the first thread
     * built.
     */
    private static synchronized Index load(WorldOptions options) {
        Index index = cached;
        if (index != null && index.options() == options) return index;

        Map<Long, char[]> byChunk = new HashMap<>();
        int total = 0;
        try (InputStream input = BundledWorldResources.open(INDEX)) {
            if (input == null) throw new IOException("Missing " + INDEX);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.US_ASCII));
            if (!"group_id,chunk_x,chunk_z,positions_y_z_x_u16be_base64".equals(reader.readLine()))
                throw new IOException("Invalid barrel index header");
            // Each row holds a group id, the chunk coordinates before translation, and Base64 text
            // of 16-bit positions; the group's layout offset moves the chunk into place.
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split(",", 4);
                WorldMapLayout.ChunkOffset offset = WorldMapLayout.translationForGroup(fields[0], options);
                int chunkX = Integer.parseInt(fields[1]) + offset.dxChunks();
                int chunkZ = Integer.parseInt(fields[2]) + offset.dzChunks();
                byte[] encoded = Base64.getDecoder().decode(fields[3]);
                if ((encoded.length & 1) != 0) throw new IOException("Partial barrel position");
                char[] positions = new char[encoded.length / 2];
                for (int i = 0; i < positions.length; i++) {
                    // Two bytes per position, high byte first, so 0x40, 0xD3 decode to 16595.
                    positions[i] = (char) (((encoded[i * 2] & 0xff) << 8) | (encoded[i * 2 + 1] & 0xff));
                    if (i > 0 && positions[i - 1] >= positions[i]) throw new IOException("Unsorted barrel positions");
                }
                // Two rows that land on the same translated chunk are rejected rather than merged.
                if (byChunk.put(ChunkPos.m_45589_(chunkX, chunkZ), positions) != null)
                    throw new IOException("Overlapping barrel chunks");
                total += positions.length;
            }
            // The file must add up to exactly these position and chunk counts, or it is treated as
            // incomplete.
            if (total != 125_135 || byChunk.size() != 927)
                throw new IOException("Incomplete barrel index");
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read the imported island barrel index", exception);
        }

        // Any IOException above surfaces as UncheckedIOException and nothing is cached. A
        // successful read publishes an unmodifiable map.
        cached = index = new Index(options, Map.copyOf(byChunk));
        return index;
    }

    private record Index(WorldOptions options, Map<Long, char[]> byChunk) {}
}
