// Stand-in for Minecraft's NumericTag: an NBT number of any width.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    abstract Number number();

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.m_7060_() == m_7060_() && tag.number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode() * 31 + m_7060_();
    }
}
