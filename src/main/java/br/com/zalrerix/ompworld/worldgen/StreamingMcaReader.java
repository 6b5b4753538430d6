/*
 * Reads an Anvil region file from a forward-only stream. It loads the two header sectors, gathers
 * the non-empty location entries and sorts them by starting sector. It then skips forward to each
 * record in turn and passes its slot, compression type and payload to the consumer, in on-disk
 * order rather than slot order. Overlapping records, locations inside the header, overrun
 * allocations and unknown compression types all abort with an IOException.
 */
package br.com.zalrerix.ompworld.worldgen;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Sequential Anvil reader that exposes the stored chunk record bytes in sector order. */
final class StreamingMcaReader {
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_BYTES = 2 * SECTOR_BYTES;

    private StreamingMcaReader() {}

    static void read(InputStream input, String source, ChunkConsumer consumer) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] headerBytes = new byte[HEADER_BYTES];
        try {
            in.readFully(headerBytes);
        } catch (EOFException e) {
            throw new IOException("Truncated MCA header: " + source, e);
        }
        ByteBuffer header = ByteBuffer.wrap(headerBytes);
        List<Location> locations = new ArrayList<>();
        for (int slot = 0; slot < 1024; slot++) {
            int location = header.getInt(slot * 4);
            // An entry is a 3-byte sector offset and a 1-byte count: 0x00000302 means sector 3,
            // two sectors. The timestamp sector is never read.
            int sector = location >>> 8;
            int sectors = location & 0xff;
            if (sector == 0 && sectors == 0) continue;
            if (sector < 2 || sectors == 0) {
                throw new IOException("Invalid MCA location: " + source + ":" + slot);
            }
            locations.add(new Location(slot, sector, sectors));
        }
        locations.sort(Comparator.comparingInt(Location::sector));
        long cursor = HEADER_BYTES;
        for (Location location : locations) {
            long chunkOffset = (long) location.sector() * SECTOR_BYTES;
            // With locations sorted, a start before the previous record's end means two records
            // share sectors.
            if (chunkOffset < cursor) {
                throw new IOException("Overlapping MCA sectors: " + source + ":" + location.slot());
            }
            try {
                in.skipNBytes(chunkOffset - cursor);
                int chunkLength = in.readInt();
                long allocated = (long) location.sectors() * SECTOR_BYTES;
                if (chunkLength < 1 || chunkLength + 4L > allocated) {
                    throw new IOException("Invalid MCA chunk length: " + source + ":" + location.slot());
                }
                int compression = in.readUnsignedByte();
                if (compression < 1 || compression > 3) {
                    throw new IOException("Unsupported MCA compression: " + compression + " in " + source);
                }
                byte[] payload = new byte[chunkLength - 1];
                in.readFully(payload);
                // Skips the padding so cursor stays on a sector boundary: length 5000 in two
                // sectors leaves 8192 - 5004 = 3188 bytes.
                in.skipNBytes(allocated - chunkLength - 4L);
                cursor = chunkOffset + allocated;
                consumer.accept(location.slot(), compression, payload);
            } catch (EOFException e) {
                throw new IOException("Truncated MCA chunk: " + source + ":" + location.slot(), e);
            }
        }
    }

    @FunctionalInterface
    interface ChunkConsumer {
        void accept(int slot, int compression, byte[] payload) throws IOException;
    }

    private record Location(int slot, int sector, int sectors) {}
}
