/*
 * Raises or lowers the terrain floor near imported island shorelines by blending the natural floor
 * toward shoreline heights read from a bundled CSV. The first floor call builds, under a lock, a
 * map from chunk key to every shoreline edge within REACH blocks of that chunk. Later calls read
 * that map without locking. floor picks the nearest edge sample that is not DRY and smoothsteps
 * from its height back to the natural floor as distance grows.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

final class ImportedCoastline {
    private static final String RESOURCE = "data/ompworld/extracted_islands/coast_edges.csv";
    /**
     * Blocks of influence around an edge. Its square, 2304, also means no edge was found, so only
     * edges closer than 48 blocks count.
     */
    private static final int REACH = 48;
    private static final byte DRY = -127;

    private final WorldOptions options;
    /**
     * Volatile so the double-checked lazy build in floor publishes a fully built map. If
     * buildIndex throws, the field stays null and the next call tries again.
     */
    private volatile Long2ObjectOpenHashMap<List<Edge>> byChunk;

    ImportedCoastline(WorldOptions options) {
        this.options = options;
    }

    int floor(int x, int z, int naturalFloor) {
        if (!options.importedIslands()) return naturalFloor;
        var index = byChunk;
        if (index == null) {
            synchronized (this) {
                if (byChunk == null) byChunk = buildIndex();
                index = byChunk;
            }
        }
        var nearby = index.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        if (nearby == null) return naturalFloor;
        int nearest = REACH * REACH;
        int floor = naturalFloor;
        for (var edge : nearby) {
            // Projects the point onto the 16-block edge: along is clamped to a sample index, and
            // any overshoot past the ends adds to the squared distance. Example: a vertical edge
            // at x=100, z=32 and the point (103, 50) give along 18, sample 15, beyond 3, across 3
            // and distance 18.
            int along = edge.vertical ? z - edge.z : x - edge.x;
            int local = Math.max(0, Math.min(15, along));
            int height = edge.floor[local];
            if (height == DRY) continue;
            int across = edge.vertical ? x - edge.x : z - edge.z;
            int beyond = along - local;
            int distance = across * across + beyond * beyond;
            if (distance < nearest) {
                nearest = distance;
                floor = height;
            }
        }
        if (nearest == REACH * REACH) return naturalFloor;
        // Smoothstep, where a distance of 1 or less keeps the shoreline floor fully. Example:
        // nearest 25 gives t = 4/47 ≈ 0.085 and blend ≈ 0.021, so floor 60 and natural 40 give
        // round(59.6) = 60.
        double t = Math.max(0.0, (Math.sqrt(nearest) - 1.0) / (REACH - 1.0));
        double blend = t * t * (3.0 - 2.0 * t);
        return (int) Math.round(floor + (naturalFloor - floor) * blend);
    }

    /**
     * Each row after the header holds a group, chunk x, chunk z, a side from 0 to 3, then one
     * height for all 16 samples or 16 separate heights. Sides 0 and 1 are edges running along z;
     * sides 2 and 3 run along x.
     */
    private Long2ObjectOpenHashMap<List<Edge>> buildIndex() {
        var index = new Long2ObjectOpenHashMap<List<Edge>>();
        try (InputStream stream = BundledWorldResources.open(RESOURCE)) {
            if (stream == null) throw new IOException("Missing " + RESOURCE);
            try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    var fields = line.split(",");
                    var offset = WorldMapLayout.translationForGroup(fields[0], options);
                    int x = (Integer.parseInt(fields[1]) + offset.dxChunks()) * 16;
                    int z = (Integer.parseInt(fields[2]) + offset.dzChunks()) * 16;
                    int side = Integer.parseInt(fields[3]);
                    // Sides 1 and 3 sit on the chunk's last column or row instead of its first.
                    if (side == 1) x += 15;
                    if (side == 3) z += 15;
                    var heights = new byte[16];
                    if (fields.length == 5) {
                        Arrays.fill(heights, Byte.parseByte(fields[4]));
                    } else if (fields.length == 20) {
                        for (int i = 0; i < 16; i++) heights[i] = Byte.parseByte(fields[4 + i]);
                    } else {
                        throw new IOException("Invalid shoreline entry " + line);
                    }
                    boolean vertical = side < 2;
                    var edge = new Edge(x, z, vertical, heights);
                    // The edge's box is grown by REACH on every side, and the edge is added to
                    // each chunk that box touches. Shifting by 4 floors negative coordinates
                    // correctly.
                    int maxX = x + REACH + (vertical ? 0 : 15);
                    int maxZ = z + REACH + (vertical ? 15 : 0);
                    for (int cx = (x - REACH) >> 4; cx <= maxX >> 4; cx++) {
                        for (int cz = (z - REACH) >> 4; cz <= maxZ >> 4; cz++) {
                            index.computeIfAbsent(ChunkPos.m_45589_(cx, cz), key -> new ArrayList<>())
                                    .add(edge);
                        }
                    }
                }
            }
            return index;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load imported shoreline heights", exception);
        }
    }

    private record Edge(int x, int z, boolean vertical, byte[] floor) {}
}
