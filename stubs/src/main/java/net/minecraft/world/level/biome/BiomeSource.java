// Stand-in for Minecraft's BiomeSource: the biomes a chunk generator is built with, by quart position.
package net.minecraft.world.level.biome;

import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    protected BiomeSource() {
    }

    protected abstract Codec<? extends BiomeSource> m_5820_();

    protected abstract Stream<Holder<Biome>> m_274359_();

    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
