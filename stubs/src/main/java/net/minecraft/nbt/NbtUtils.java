// Stand-in for Minecraft's NbtUtils: the data-version stamp.
package net.minecraft.nbt;

public class NbtUtils {
    private static final int DATA_VERSION = 3465;

    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);
        return tag;
    }
}
