// Stand-in for Minecraft's NbtUtils: block positions in NBT and the data-version stamp.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;

public class NbtUtils {
    private static final int DATA_VERSION = 3465;

    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);
        return tag;
    }

    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }
}
