// Stand-in for Minecraft's LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    final long[] value;

    LongArrayTag(long[] value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        // Longs print bare; Minecraft's text form adds L after each, as in [L;1L,2L].
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]);
        return out.append(']').toString();
    }
}
