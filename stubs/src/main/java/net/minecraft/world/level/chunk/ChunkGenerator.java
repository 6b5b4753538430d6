// Stand-in for Minecraft's ChunkGenerator: fills each new chunk of a level with its terrain.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    public ChunkGenerator(BiomeSource biomeSource) {
    }

    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    public abstract void m_213974_(ChunkAccess chunk);

    public abstract int m_6337_();

    public abstract int m_142062_();

    public abstract int m_6331_();

    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(x >> 4, z >> 4), height);
        m_213974_(chunk);
        BlockState[] column = new BlockState[height.m_151558_() - height.m_141937_()];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = height.m_141937_(); y < height.m_151558_(); y++) {
            column[y - height.m_141937_()] = chunk.m_8055_(pos.m_122178_(x, y, z));
        }
        return new NoiseColumn(height.m_141937_(), column);
    }
}
