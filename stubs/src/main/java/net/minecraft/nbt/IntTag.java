// Stand-in for Minecraft's IntTag: an NBT int.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    final int value;

    IntTag(int value) {
        this.value = value;
    }

    static IntTag of(int value) {
        return new IntTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
