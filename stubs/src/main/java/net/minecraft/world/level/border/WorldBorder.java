// Stand-in for Minecraft's WorldBorder: a square border given by its centre and side length.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void m_61917_(double size) {
        this.size = size;
    }

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
