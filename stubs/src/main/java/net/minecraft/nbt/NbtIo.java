// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        return m_128934_(in, new NbtAccounter(Long.MAX_VALUE));
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        m_128941_(tag, out);
        out.flush();
        out.close();
    }

    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        writePayload(tag, out);
    }

    static Tag readPayload(DataInput in, byte type, NbtAccounter accounter) throws IOException {
        accounter.push();
        try {
            switch (type) {
                case 0: accounter.account(8); return EndTag.INSTANCE;
                case 1: accounter.account(9); return ByteTag.of(in.readByte());
                case 2: accounter.account(10); return ShortTag.of(in.readShort());
                case 3: accounter.account(12); return IntTag.of(in.readInt());
                case 4: accounter.account(16); return LongTag.of(in.readLong());
                case 5: accounter.account(12); return FloatTag.of(in.readFloat());
                case 6: accounter.account(16); return DoubleTag.of(in.readDouble());
                case 7: {
                    int length = length(in, accounter, 1);
                    byte[] value = new byte[length];
                    in.readFully(value);
                    return new ByteArrayTag(value);
                }
                case 8: {
                    String value = in.readUTF();
                    accounter.account(36 + 2L * value.length());
                    return StringTag.m_129297_(value);
                }
                case 9: {
                    accounter.account(37);
                    byte elementType = in.readByte();
                    int length = in.readInt();
                    if (length < 0) throw new IOException("Negative NBT list length " + length);
                    if (elementType == 0 && length > 0) throw new IOException("Missing type on ListTag");
                    accounter.account(4L * length);
                    List<Tag> list = new ArrayList<>(Math.min(length, 4096));
                    for (int i = 0; i < length; i++) list.add(readPayload(in, elementType, accounter));
                    return new ListTag(list, length == 0 ? 0 : elementType);
                }
                case 10: {
                    accounter.account(48);
                    Map<String, Tag> tags = new LinkedHashMap<>();
                    byte entryType;
                    while ((entryType = in.readByte()) != 0) {
                        String key = in.readUTF();
                        accounter.account(28 + 2L * key.length());
                        Tag value = readPayload(in, entryType, accounter);
                        if (tags.put(key, value) == null) accounter.account(36);
                    }
                    return new CompoundTag(tags);
                }
                case 11: {
                    int[] value = new int[length(in, accounter, 4)];
                    for (int i = 0; i < value.length; i++) value[i] = in.readInt();
                    return new IntArrayTag(value);
                }
                case 12: {
                    long[] value = new long[length(in, accounter, 8)];
                    for (int i = 0; i < value.length; i++) value[i] = in.readLong();
                    return new LongArrayTag(value);
                }
                default:
                    throw new IOException("Unknown NBT tag type " + type);
            }
        } finally {
            accounter.pop();
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int width) throws IOException {
        accounter.account(24);
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT array length " + length);
        accounter.account((long) width * length);
        return length;
    }

    static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case 0 -> { }
            case 1 -> out.writeByte(((ByteTag) tag).value);
            case 2 -> out.writeShort(((ShortTag) tag).value);
            case 3 -> out.writeInt(((IntTag) tag).value);
            case 4 -> out.writeLong(((LongTag) tag).value);
            case 5 -> out.writeFloat(((FloatTag) tag).value);
            case 6 -> out.writeDouble(((DoubleTag) tag).value);
            case 7 -> {
                byte[] value = ((ByteArrayTag) tag).value;
                out.writeInt(value.length);
                out.write(value);
            }
            case 8 -> out.writeUTF(((StringTag) tag).value);
            case 9 -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.isEmpty() ? 0 : list.m_7264_());
                out.writeInt(list.size());
                for (Tag element : list) writePayload(element, out);
            }
            case 10 -> {
                for (Map.Entry<String, Tag> entry : ((CompoundTag) tag).tags.entrySet()) {
                    // Entries holding an end tag are skipped; Minecraft writes their 0 type byte,
                    // which a reader then takes as the end of the compound.
                    if (entry.getValue().m_7060_() == 0) continue;
                    out.writeByte(entry.getValue().m_7060_());
                    out.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] value = ((IntArrayTag) tag).value;
                out.writeInt(value.length);
                for (int element : value) out.writeInt(element);
            }
            case 12 -> {
                long[] value = ((LongArrayTag) tag).value;
                out.writeInt(value.length);
                for (long element : value) out.writeLong(element);
            }
            default -> throw new IOException("Unknown NBT tag type " + tag.m_7060_());
        }
    }
}
