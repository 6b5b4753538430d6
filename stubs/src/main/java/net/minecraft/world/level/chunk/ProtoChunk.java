// Stand-in for Minecraft's ProtoChunk: a chunk being generated that belongs to no level yet.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos, height);
    }

    @Override
    public ChunkStatus getStatus() {
        return ChunkStatus.f_62314_;
    }
}
