/*
 * Moves every chunk of a batch of source Anvil region files to a new position chosen by its owning
 * group, and writes the translated chunks into region files under an output directory. relocate
 * loads the bundled ownership index and streams each source through StreamingMcaReader. It checks
 * each chunk for ownership, duplicates, overlap and the world boundary, translates its NBT, and
 * hands it to RegionOutputs. After every output file is closed, it checks the chunk count and
 * hashes the outputs. visited and occupied span all sources, so the checks cover the whole batch.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldOptions;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** Relocates imported island chunks into target region files, translating their NBT coordinates. */
public final class RegionRelocator {
    /**
     * Opened through BundledWorldResources; its header must name group_id, target_chunk_x and
     * target_chunk_z columns.
     */
    private static final String INDEX = "data/ompworld/extracted_islands/chunks.csv";
    /**
     * Keys removed from both the chunk compound and the outer root in translate, so both the
     * wrapped and flat layouts lose them.
     */
    private static final List<String> ABSOLUTE_METADATA = List.of(
            "Heightmaps", "heightmaps", "Lights", "lights", "isLightOn",
            "Structures", "structures", "TileTicks", "LiquidTicks", "block_ticks",
            "fluid_ticks", "ToBeTicked", "LiquidsToBeTicked", "PostProcessing",
            "post_processing", "CarvingMasks", "carving_masks", "UpgradeData",
            "upgrade_data", "blending_data", "below_zero_retrogen"
    );

    private RegionRelocator() {}

    /**
     * Every indexed chunk must appear among the sources, or the final count check fails. The
     * output directory is not cleared, so a target slot already filled by an earlier run fails as
     * a duplicate location.
     */
    public static Report relocate(List<Source> sources, Path output, WorldOptions options) throws IOException {
        Long2ObjectMap<String> owners = loadOwners();
        LongOpenHashSet visited = new LongOpenHashSet(owners.size());
        LongOpenHashSet occupied = new LongOpenHashSet(owners.size());
        Files.createDirectories(output);
        int regions = 0;
        try (RegionOutputs outputs = new RegionOutputs(output)) {
            for (Source source : sources) {
                // A name such as r.-1.2.mca splits into four parts; any other shape is rejected
                // before any stream is opened.
                String[] parts = source.fileName().split("\\.");
                if (parts.length != 4 || !"r".equals(parts[0]) || !"mca".equals(parts[3])) {
                    throw new IOException("Invalid source region filename: " + source.fileName());
                }
                int sourceRegionX = Integer.parseInt(parts[1]);
                int sourceRegionZ = Integer.parseInt(parts[2]);
                PreparedRegionIndex prepared = source.index() == null
                        ? null : PreparedRegionIndex.read(source.index().open());
                try (InputStream input = source.input().open()) {
                    if (input == null) throw new IOException("Missing imported region: " + source.fileName());
                    StreamingMcaReader.read(input, source.fileName(), (slot, compression, payload) -> {
                        // Slots run row by row with x fastest: slot 37 in region -1,2 gives
                        // sourceX = -32 + 5 = -27 and sourceZ = 64 + 1 = 65.
                        int sourceX = sourceRegionX * 32 + slot % 32;
                        int sourceZ = sourceRegionZ * 32 + slot / 32;
                        long sourcePos = ChunkPos.m_45589_(sourceX, sourceZ);
                        String group = owners.get(sourcePos);
                        // Fails both for a chunk with no group and for a position already read
                        // from this or an earlier source file.
                        if (group == null || !visited.add(sourcePos)) {
                            throw new IOException("Unmapped or duplicate source chunk: " + sourceX + "," + sourceZ);
                        }
                        WorldMapLayout.ChunkOffset offset = WorldMapLayout.translationForGroup(group, options);
                        int targetX = sourceX + offset.dxChunks();
                        int targetZ = sourceZ + offset.dzChunks();
                        // Two groups whose offsets land on the same target chunk fail here, before
                        // that chunk is written.
                        if (!occupied.add(ChunkPos.m_45589_(targetX, targetZ))) {
                            throw new IOException("Imported island groups overlap at chunk " + targetX + "," + targetZ);
                        }
                        if (!insideBoundary(targetX, targetZ, options)) {
                            throw new IOException("Imported group " + group + " leaves the configured boundary at "
                                    + targetX + "," + targetZ);
                        }
                        // A prepared index may rewrite the payload in place; otherwise fall back to full NBT translation.
                        byte[] translated = prepared != null
                                && prepared.translate(slot, compression, payload, sourceX, sourceZ, targetX, targetZ)
                                ? payload : translate(payload, compression, sourceX, sourceZ, targetX, targetZ);
                        // The target region file and slot come from the target coordinates, not
                        // the source ones.
                        outputs.write(targetX, targetZ, translated);
                    });
                }
                regions++;
                if (regions % 32 == 0 || regions == sources.size()) {
                    OmpWorld.LOGGER.info(
                            "Imported island preparation: {}/{} source regions, {}/{} chunks translated.",
                            regions, sources.size(), visited.size(), owners.size());
                }
            }
        }
        // Reached only after RegionOutputs.close has synced every file, so a shortfall fails after
        // the region files are already on disk.
        if (visited.size() != owners.size()) {
            throw new IOException("Imported pack/index mismatch: copied " + visited.size()
                    + " of " + owners.size() + " chunks");
        }
        // Every regular file in the output directory is hashed in sorted name order, including any
        // left from before this call.
        Map<String, String> hashes = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(output)) {
            for (Path path : files.filter(Files::isRegularFile).sorted().toList()) {
                hashes.put(path.getFileName().toString(), fileHash(path));
            }
        }
        return new Report(visited.size(), hashes.size(), Map.copyOf(hashes));
    }

    /**
     * Tests the four block corners of the chunk against a rectangle of half-width worldRadius and
     * half-height worldHalfHeight with corners rounded by worldCornerRadius. Both shapes are
     * convex, so four corners inside means the whole chunk is inside. px and pz measure how far
     * past the start of the rounding a block lies. With 1000, 600 and 100, block 950,580 gives px
     * 50 and pz 80, and 2500 + 6400 ≤ 10000 keeps it inside.
     */
    private static boolean insideBoundary(int chunkX, int chunkZ, WorldOptions options) {
        for (int blockX : new int[] {chunkX << 4, (chunkX << 4) + 15}) {
            for (int blockZ : new int[] {chunkZ << 4, (chunkZ << 4) + 15}) {
                int px = Math.max(0, Math.abs(blockX) - (options.worldRadius() - options.worldCornerRadius()));
                int pz = Math.max(0, Math.abs(blockZ) - (options.worldHalfHeight() - options.worldCornerRadius()));
                if (Math.abs(blockX) > options.worldRadius() || Math.abs(blockZ) > options.worldHalfHeight()
                        || (long) px * px + (long) pz * pz > (long) options.worldCornerRadius()
                        * options.worldCornerRadius()) return false;
            }
        }
        return true;
    }

    /**
     * Decodes the record, checks its stored position against the header slot, shifts positions by
     * the offset and re-encodes. Types 1, 2 and 3 are read as gzip, zlib and raw. The output is
     * always zlib, matching the type byte 2 that RegionOutputs.write stores.
     */
    static byte[] translate(byte[] payload, int compression, int sourceX, int sourceZ,
                            int targetX, int targetZ) throws IOException {
        InputStream inflate = switch (compression) {
            case 1 -> new GZIPInputStream(new ByteArrayInputStream(payload));
            case 2 -> new InflaterInputStream(new ByteArrayInputStream(payload));
            case 3 -> new ByteArrayInputStream(payload);
            default -> throw new IOException("Unsupported MCA compression: " + compression);
        };
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(inflate))) {
            root = NbtIo.m_128934_(in, new NbtAccounter(64L * 1024L * 1024L));
        }
        // A compound Level tag marks the wrapped layout, whose block entities sit under
        // TileEntities; otherwise the root is the chunk and they sit under block_entities.
        CompoundTag chunk = root.m_128425_("Level", 10) ? root.m_128469_("Level") : root;
        if (chunk.m_128451_("xPos") != sourceX || chunk.m_128451_("zPos") != sourceZ) {
            throw new IOException("Source MCA/header NBT coordinates disagree at " + sourceX + "," + sourceZ);
        }
        // Offsets are in blocks: moving from chunk -27 to chunk 3 gives dx = 30 * 16 = 480.
        int dx = (targetX - sourceX) * 16;
        int dz = (targetZ - sourceZ) * 16;
        chunk.m_128405_("xPos", targetX);
        chunk.m_128405_("zPos", targetZ);
        if (chunk != root) {
            root.m_128405_("xPos", targetX);
            root.m_128405_("zPos", targetZ);
        }
        translateBlockEntities(chunk, chunk == root ? "block_entities" : "TileEntities", dx, dz);
        // Entity lists are never shifted, so a non-empty list under either key aborts the whole
        // relocation.
        for (String key : List.of("Entities", "entities")) {
            if (!chunk.m_128437_(key, 10).isEmpty()) {
                throw new IOException("Validated imported pack unexpectedly contains live entities");
            }
        }
        for (String key : ABSOLUTE_METADATA) {
            chunk.m_128473_(key);
            root.m_128473_(key);
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // end() in finally releases the deflater's native state even when writing fails.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new DeflaterOutputStream(compressed, deflater)))) {
            NbtIo.m_128941_(root, out);
        } finally {
            deflater.end();
        }
        return compressed.toByteArray();
    }

    /**
     * Adds the block offset to each entry's x and z, and to X and Z inside an ExitPortal compound;
     * y is untouched, and a missing key is left missing.
     */
    private static void translateBlockEntities(CompoundTag chunk, String key, int dx, int dz) {
        ListTag values = chunk.m_128437_(key, 10);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag tag = values.m_128728_(i);
            if (tag.m_128425_("x", 99)) tag.m_128405_("x", tag.m_128451_("x") + dx);
            if (tag.m_128425_("z", 99)) tag.m_128405_("z", tag.m_128451_("z") + dz);
            if (tag.m_128425_("ExitPortal", 10)) {
                CompoundTag exit = tag.m_128469_("ExitPortal");
                if (exit.m_128425_("X", 99)) exit.m_128405_("X", exit.m_128451_("X") + dx);
                if (exit.m_128425_("Z", 99)) exit.m_128405_("Z", exit.m_128451_("Z") + dz);
            }
        }
    }

    /**
     * Builds the map from packed chunk key to group id. The target_chunk_x and target_chunk_z
     * columns form the key that relocate looks up for each chunk it reads. A repeated position
     * aborts, and the totals must equal the chunk and group counts checked at the end.
     */
    private static Long2ObjectMap<String> loadOwners() throws IOException {
        Long2ObjectOpenHashMap<String> owners = new Long2ObjectOpenHashMap<>(187_607);
        Map<String, String> groups = new LinkedHashMap<>();
        try (InputStream input = BundledWorldResources.open(INDEX)) {
            if (input == null) throw new IOException("Missing imported chunk ownership index: " + INDEX);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String headerLine = reader.readLine();
                if (headerLine == null) throw new IOException("Empty imported chunk ownership index");
                // A limit of -1 keeps trailing empty fields, so positions stay aligned with the
                // header.
                String[] header = headerLine.split(",", -1);
                int group = column(header, "group_id");
                int targetX = column(header, "target_chunk_x");
                int targetZ = column(header, "target_chunk_z");
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split(",", -1);
                    long source = ChunkPos.m_45589_(
                            Integer.parseInt(f[targetX]), Integer.parseInt(f[targetZ]));
                    // Rows of one group share a single String, and groups.size() counts distinct
                    // ids.
                    String owner = groups.computeIfAbsent(f[group], id -> id);
                    if (owners.putIfAbsent(source, owner) != null) {
                        throw new IOException("Duplicate imported source chunk: " + line);
                    }
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // A non-numeric coordinate or a short row becomes an IOException naming the index.
            throw new IOException("Malformed imported chunk ownership index", e);
        }
        if (owners.size() != 187_607 || groups.size() != 39) {
            throw new IOException("Expected 187607 imported chunks in 39 groups; found "
                    + owners.size() + "/" + groups.size());
        }
        return owners;
    }

    private static int column(String[] header, String name) throws IOException {
        for (int i = 0; i < header.length; i++) if (name.equals(header[i])) return i;
        throw new IOException("Imported chunk index lacks " + name);
    }

    /**
     * Keeps at most 32 region files open in access order and closes the least recently used one
     * when another is needed. Records are appended at the end of the file, and a reopened file
     * keeps its earlier contents.
     */
    private static final class RegionOutputs implements AutoCloseable {
        private final Path directory;
        private final LinkedHashMap<Path, RandomAccessFile> open = new LinkedHashMap<>(32, 0.75F, true);

        RegionOutputs(Path directory) {
            this.directory = directory;
        }

        /**
         * Writes a 4-byte length that counts the type byte, type byte 2, the data and zero padding
         * to a whole sector, then fills the slot's location and timestamp entries.
         */
        void write(int chunkX, int chunkZ, byte[] compressed) throws IOException {
            Path path = directory.resolve("r." + Math.floorDiv(chunkX, 32) + "."
                    + Math.floorDiv(chunkZ, 32) + ".mca");
            RandomAccessFile file = open.get(path);
            if (file == null) {
                if (open.size() >= 32) {
                    Path oldPath = open.keySet().iterator().next();
                    open.remove(oldPath).close();
                }
                file = new RandomAccessFile(path.toFile(), "rw");
                // A new file gets two zeroed 4096-byte header sectors, so its first record starts
                // at sector 2.
                if (file.length() == 0L) file.setLength(8192L);
                open.put(path, file);
            }
            // Chunk -27,65 gives floorMod values 5 and 1, so slot 1 * 32 + 5 = 37 in r.-1.2.mca,
            // matching StreamingMcaReader's numbering.
            int index = Math.floorMod(chunkZ, 32) * 32 + Math.floorMod(chunkX, 32);
            file.seek(index * 4L);
            if (file.readInt() != 0) throw new IOException("Duplicate target MCA location: " + path + ":" + index);
            long start = file.length();
            // Adds 5 header bytes and rounds up to whole sectors: 5000 bytes of data needs 5005
            // bytes, so 2 sectors.
            int sectors = (compressed.length + 5 + 4095) / 4096;
            // A location entry holds a 3-byte sector offset and a 1-byte count, so neither may
            // exceed those widths.
            if (sectors > 255 || start / 4096L > 0xffffffL) {
                throw new IOException("Target MCA chunk exceeds format limits");
            }
            file.seek(start);
            file.writeInt(compressed.length + 1);
            file.writeByte(2);
            file.write(compressed);
            // Padding the last sector keeps file.length() on a sector boundary for the next
            // append.
            file.setLength(start + sectors * 4096L);
            file.seek(index * 4L);
            file.writeInt((int) (start / 4096L) << 8 | sectors);
            file.seek(4096L + index * 4L);
            file.writeInt((int) (System.currentTimeMillis() / 1000L));
        }

        /**
         * Tries every file, then rethrows the last failure, if any.
         */
        @Override
        public void close() throws IOException {
            IOException failure = null;
            for (RandomAccessFile file : open.values()) {
                try {
                    file.getFD().sync();
                    file.close();
                } catch (IOException e) {
                    failure = e;
                }
            }
            open.clear();
            if (failure != null) throw failure;
        }
    }

    /**
     * Streams the file in 1 MiB reads and returns its SHA-256 as lowercase hex; every Java
     * platform must provide SHA-256.
     */
    public static String fileHash(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * index may be null, as the two-argument constructor gives, and then every chunk takes the
     * full NBT translation.
     */
    public record Source(String fileName, InputSupplier input, InputSupplier index) {
        public Source(String fileName, InputSupplier input) {
            this(fileName, input, null);
        }
    }
    @FunctionalInterface public interface InputSupplier { InputStream open() throws IOException; }
    public record Report(int chunks, int regions, Map<String, String> sha256) {}
}
