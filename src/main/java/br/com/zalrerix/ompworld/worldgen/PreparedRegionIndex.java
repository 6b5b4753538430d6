/*
 * Moves prepared island chunks by patching coordinate integers directly inside their zlib
 * payloads, whose leading data sits in an uncompressed stored block, and by adjusting the Adler-32
 * trailer instead of recompressing. read parses the index into up to 1024 slots, one per chunk of
 * a region. translate checks a payload against its slot's CRC and header bytes, then rewrites each
 * listed offset.
 */
package br.com.zalrerix.ompworld.worldgen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

final class PreparedRegionIndex {
    private static final int ADLER_BASE = 65521;
    private static final int PREFIX_START = 7;

    private final Entry[] entries = new Entry[32 * 32];

    static PreparedRegionIndex read(InputStream stream) throws IOException {
        if (stream == null) return null;
        var index = new PreparedRegionIndex();
        try (var data = new DataInputStream(stream)) {
            if (data.readInt() != 0x4F4D5031) throw new IOException("Invalid island relocation index");
            int count = data.readUnsignedShort();
            if (count > index.entries.length) throw new IOException("Too many island index entries");
            for (int i = 0; i < count; i++) {
                int slot = data.readUnsignedShort();
                int crc = data.readInt();
                int rawSize = data.readInt();
                int prefix = data.readUnsignedShort();
                int size = data.readUnsignedShort();
                // Rejects duplicate or out-of-range slots and requires at least 2 patches, each a
                // 4-byte value lying inside the stored prefix.
                if (slot >= index.entries.length || index.entries[slot] != null || rawSize < prefix
                        || size < 2 || size > prefix / 4) {
                    throw new IOException("Invalid island index entry");
                }
                var offsets = new int[size];
                for (int j = 0; j < size; j++) {
                    int patch = data.readInt();
                    if ((patch >>> 2) > prefix - 4) throw new IOException("Invalid island coordinate offset");
                    offsets[j] = patch;
                }
                index.entries[slot] = new Entry(crc, rawSize, prefix, offsets);
            }
            if (data.read() != -1) throw new IOException("Unexpected trailing island index data");
        }
        return index;
    }

    /**
     * Returns false and leaves the payload untouched when the slot has no entry. The CRC is taken
     * before any patch, so it must match the untranslated source.
     */
    boolean translate(int slot, int compression, byte[] payload, int cx, int cz, int tx, int tz)
            throws IOException {
        var entry = entries[slot];
        if (entry == null) return false;
        var crc = new CRC32();
        crc.update(payload);
        int prefix = entry.prefixSize;
        // Compression 2 is zlib. Bytes 0–1 are the zlib header, byte 2 opens a non-final stored
        // deflate block, and bytes 3–6 hold its little-endian length, which must equal prefix,
        // followed by that length's complement. The raw data therefore starts at byte 7.
        if (compression != 2 || payload.length < PREFIX_START + prefix + 4
                || payload[0] != 0x78 || payload[1] != 0x01 || payload[2] != 0
                || ((payload[3] & 0xFF) | ((payload[4] & 0xFF) << 8)) != prefix
                || ((payload[5] & 0xFF) | ((payload[6] & 0xFF) << 8)) != (0xFFFF - prefix)
                || (int) crc.getValue() != entry.crc) {
            throw new IOException("Island relocation index does not match chunk " + cx + "," + cz);
        }
        int checksumPos = payload.length - 4;
        int checksum = intAt(payload, checksumPos);
        long sumLow = checksum & 0xFFFFL;
        long sumHigh = checksum >>> 16;
        for (int patch : entry.offsets) {
            // The low two bits give the kind: kinds 0 and 1 are chunk x and z and must equal cx
            // and cz, while kinds 2 and 3 are block x and z, shifted by 16 times the chunk delta.
            int rawPos = patch >>> 2;
            int pos = PREFIX_START + rawPos;
            int kind = patch & 3;
            int value = intAt(payload, pos);
            if ((kind == 0 && value != cx) || (kind == 1 && value != cz)) {
                throw new IOException("Source MCA/header coordinates disagree at " + cx + "," + cz);
            }
            int delta = (kind & 1) == 0 ? tx - cx : tz - cz;
            int shifted = value + (kind < 2 ? delta : delta * 16);
            if (value == shifted) continue;
            // Adler-32 update for each changed byte at raw index k: the low sum moves by diff and
            // the high sum by (rawSize − k) × diff. Example: raising byte 0 of 100 raw bytes by 1
            // adds 1 and 100.
            for (int i = 0; i < 4; i++) {
                int changed = (shifted >>> (24 - i * 8)) & 0xFF;
                int diff = changed - (payload[pos + i] & 0xFF);
                sumLow += diff;
                sumHigh += (long) (entry.rawSize - rawPos - i) * diff;
                payload[pos + i] = (byte) changed;
            }
        }
        // floorMod brings sums that may have gone negative back into the range 0 to 65520.
        putInt(payload, checksumPos, (int) ((Math.floorMod(sumHigh, ADLER_BASE) << 16)
                | Math.floorMod(sumLow, ADLER_BASE)));
        return true;
    }

    private static int intAt(byte[] data, int i) {
        return ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16)
                | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
    }

    private static void putInt(byte[] data, int i, int value) {
        data[i] = (byte) (value >>> 24);
        data[i + 1] = (byte) (value >>> 16);
        data[i + 2] = (byte) (value >>> 8);
        data[i + 3] = (byte) value;
    }

    private record Entry(int crc, int rawSize, int prefixSize, int[] offsets) {}
}
