// Stand-in for Minecraft's ChunkGenerator: makes each new chunk of a level, step by step, from its biome source.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Only the biome source is kept, and no decoration step is defined, where Minecraft's
 * ChunkGenerator places each biome's features itself in applyBiomeDecoration.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.f_62137_ = biomeSource;
    }

    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    public BiomeSource m_62218_() {
        return f_62137_;
    }

    /** The host starts here the structures whose placement picks this chunk; the stand-in loads no structure sets, so it starts none. */
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk,
            StructureTemplateManager templates) {
    }

    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk);

    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);

    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures,
            ChunkAccess chunk, GenerationStep.Carving step);

    public abstract void m_6929_(WorldGenRegion region);

    public abstract int m_6331_();

    public abstract int m_6337_();

    public abstract int m_142062_();

    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random);

    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random);

    public abstract void m_213600_(List<String> info, RandomState random, BlockPos pos);
}
