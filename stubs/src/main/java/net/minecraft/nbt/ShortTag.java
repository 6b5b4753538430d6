// Stand-in for Minecraft's ShortTag: an NBT short.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    final short value;

    ShortTag(short value) {
        this.value = value;
    }

    static ShortTag of(short value) {
        return new ShortTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
