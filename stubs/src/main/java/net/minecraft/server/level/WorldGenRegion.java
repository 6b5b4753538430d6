// Stand-in for Minecraft's WorldGenRegion: the chunk being generated, seen as a level by a generation step. The
// stand-in's region holds only its centre chunk; positions outside it fail, as chunks outside a host region do.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;

public class WorldGenRegion implements ServerLevelAccessor {
    private final ServerLevel level;
    private final ProtoChunk center;

    public WorldGenRegion(ServerLevel level, ProtoChunk center) {
        this.level = level;
        this.center = center;
    }

    private ProtoChunk chunk(BlockPos pos) {
        if (!new ChunkPos(pos).equals(center.m_7697_())) throw new IllegalStateException("Requested chunk unavailable during world generation: " + new ChunkPos(pos));
        return center;
    }

    public long m_7328_() {
        return level.m_7328_();
    }

    public ChunkPos m_143488_() {
        return center.m_7697_();
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public int m_141937_() {
        return center.m_141937_();
    }

    @Override
    public int m_151558_() {
        return center.m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return chunk(pos).m_8055_(pos);
    }

    /** A block with a block entity gets it here, as the host makes it on first access. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ProtoChunk chunk = chunk(pos);
        chunk.m_6978_(pos, state, false);
        BlockEntity blockEntity = state.m_60734_().m_142194_(pos.m_7949_(), state);
        if (blockEntity != null) chunk.m_142169_(blockEntity);
        return true;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return chunk(pos).m_7702_(pos);
    }

    public boolean m_7967_(Entity entity) {
        chunk(entity.m_20183_()).m_6286_(entity);
        return true;
    }
}
