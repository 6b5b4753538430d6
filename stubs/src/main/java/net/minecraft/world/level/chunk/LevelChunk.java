// Stand-in for Minecraft's LevelChunk: a fully generated chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public LevelChunk(Level level, ProtoChunk generated) {
        this(level, generated.m_7697_());
        copyFrom(generated);
    }

    @Override
    protected Level level() {
        return level;
    }

    @Override
    public ChunkStatus getStatus() {
        return ChunkStatus.f_62326_;
    }
}
