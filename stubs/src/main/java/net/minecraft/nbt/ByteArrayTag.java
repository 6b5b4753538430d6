// Stand-in for Minecraft's ByteArrayTag: an NBT array of bytes.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    final byte[] value;

    ByteArrayTag(byte[] value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // Elements print without a B suffix, unlike Minecraft's SNBT text, which writes them as
        // 1B,2B.
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]);
        return out.append(']').toString();
    }
}
