// Stand-in for Minecraft's LongTag: an NBT long.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    final long value;

    LongTag(long value) {
        this.value = value;
    }

    static LongTag of(long value) {
        return new LongTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
