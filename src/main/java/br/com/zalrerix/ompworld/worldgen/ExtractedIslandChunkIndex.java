/*
 * Builds, from a bundled CSV, the set of chunk positions that imported island data fills, each
 * row's target chunk moved by WorldMapLayout's offset for its group under the given options.
 * index() keeps one set per WorldOptions instance and rebuilds it when WorldOptions.active()
 * returns a different object; available() and contains() read through that cache. groups() reads
 * the same file on its own, uncached. A failed load caches null, so available() and contains()
 * stay false until the active options change.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldOptions;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * The world chunks that hold imported island data: the chunks of chunks.csv, each moved by its
 * group's shift under the active options. With imports off no chunk is imported.
 */
final class ExtractedIslandChunkIndex {
    private static final String INDEX = "data/ompworld/extracted_islands/chunks.csv";

    /**
     * Compared by identity, so an equal but distinct options object still triggers a rebuild.
     */
    private static WorldOptions indexedOptions;
    private static LongOpenHashSet chunks;

    private ExtractedIslandChunkIndex() {
    }

    static boolean available() {
        // With imports off the cache holds an empty set rather than null, so this is still true
        // then.
        return index() != null;
    }

    /** The ids of the islands the pack brings, which are the groups of its index; none with imports off or no pack. */
    static Set<String> groups(WorldOptions options) {
        if (!options.importedIslands()) return Set.of();
        try (InputStream input = BundledWorldResources.open(INDEX)) {
            if (input == null) return Set.of();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            // A missing group_id column gives index -1, and an empty file gives a null header;
            // both throw RuntimeExceptions that the catch turns into an empty set.
            int group = List.of(reader.readLine().split(",", -1)).indexOf("group_id");
            Set<String> groups = new HashSet<>();
            // The -1 limit keeps trailing empty fields, so column positions hold on rows ending in
            // blanks; repeated group ids collapse in the set.
            for (String line; (line = reader.readLine()) != null; ) groups.add(line.split(",", -1)[group]);
            return groups;
        } catch (IOException | RuntimeException exception) {
            OmpWorld.LOGGER.error("Could not read the imported island groups; every island is built by the generator.", exception);
            return Set.of();
        }
    }

    static boolean contains(ChunkPos pos) {
        LongOpenHashSet index = index();
        // The key must match the packing that load() uses with m_45589_.
        return index != null && index.contains(pos.m_45588_());
    }

    /** Rebuilt whenever WorldOptions.active() is another instance; a failed load stays until then. */
    private static synchronized LongOpenHashSet index() {
        WorldOptions options = WorldOptions.active();
        if (indexedOptions != options) {
            chunks = options.importedIslands() ? load(options) : new LongOpenHashSet();
            indexedOptions = options;
        }
        return chunks;
    }

    private static LongOpenHashSet load(WorldOptions options) {
        try (InputStream input = BundledWorldResources.open(INDEX)) {
            if (input == null) {
                throw new IOException("Missing " + INDEX);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            List<String> header = List.of(reader.readLine().split(",", -1));
            int group = header.indexOf("group_id");
            int x = header.indexOf("target_chunk_x");
            int z = header.indexOf("target_chunk_z");
            LongOpenHashSet index = new LongOpenHashSet();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split(",", -1);
                // Example: target_chunk_x 10 with dxChunks 3 stores chunk x 13.
                WorldMapLayout.ChunkOffset offset = WorldMapLayout.translationForGroup(fields[group], options);
                index.add(ChunkPos.m_45589_(Integer.parseInt(fields[x]) + offset.dxChunks(),
                        Integer.parseInt(fields[z]) + offset.dzChunks()));
            }
            return index;
        } catch (IOException | RuntimeException exception) {
            OmpWorld.LOGGER.error("Could not read the imported island chunk index; ocean normalization and legacy island upgrades are off.", exception);
            return null;
        }
    }
}
