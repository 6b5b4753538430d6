// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
        this.value = value;
    }

    static FloatTag of(float value) {
        return new FloatTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
