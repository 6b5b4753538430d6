// Stand-in for Minecraft's VoxelShape: a block's collision shape (stand-in shapes are empty or the full cube).
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean m_83281_() {
        return empty;
    }
}
