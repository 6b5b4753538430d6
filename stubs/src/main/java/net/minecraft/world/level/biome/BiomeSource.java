// Stand-in for Minecraft's BiomeSource: the biome layout a chunk generator is built with.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public abstract class BiomeSource {
    protected abstract Codec<? extends BiomeSource> m_5820_();
}
