// Stand-in for Minecraft's BlockEntity: extra data attached to one block position (type id, Forge persistent data).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block state passed in is dropped, where Minecraft stores it. m_6596_ only marks the chunk
 * unsaved, skipping the neighbour updates Minecraft makes.
 */
public class BlockEntity {
    private final ResourceLocation type;
    protected final BlockPos worldPosition;
    protected Level level;
    private CompoundTag persistentData;

    public BlockEntity(ResourceLocation type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void m_6596_() {
        if (level != null) level.m_46745_(worldPosition).m_8092_(true);
    }

    protected void saveAdditional(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", type.toString());
        tag.m_128405_("x", worldPosition.m_123341_());
        tag.m_128405_("y", worldPosition.m_123342_());
        tag.m_128405_("z", worldPosition.m_123343_());
        saveAdditional(tag);
        return tag;
    }
}
