// Stand-in for Minecraft's Tag: one value of the binary NBT format.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;

    byte m_7060_();

    Tag m_6426_();
}
