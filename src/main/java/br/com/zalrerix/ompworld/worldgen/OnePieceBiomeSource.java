/*
 * Picks a biome for each quart position: the holder mapped to the island's BiomeProfile where an
 * island stands, and the ocean holder everywhere else. Its six holders come from the codec, which
 * looks up fixed vanilla biome keys in the registries it is read with.
 */
package br.com.zalrerix.ompworld.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

/**
 * The biomes of the One Piece generator: each island's BiomeProfile as one vanilla overworld
 * biome, and ocean everywhere else. It holds no settings; its biomes come from the registries it
 * is read with.
 */
public class OnePieceBiomeSource extends BiomeSource {
    /**
     * The fields must follow the constructor's parameter order: ocean first, then temperate,
     * tropical, desert, snowy and volcanic.
     */
    public static final Codec<OnePieceBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryOps.m_254866_(Biomes.f_48174_),
            RegistryOps.m_254866_(Biomes.f_48202_),
            RegistryOps.m_254866_(Biomes.f_48222_),
            RegistryOps.m_254866_(Biomes.f_48203_),
            RegistryOps.m_254866_(Biomes.f_186761_),
            RegistryOps.m_254866_(Biomes.f_48159_)
    ).apply(instance, OnePieceBiomeSource::new));

    private final Holder<Biome> ocean;
    private final Map<BiomeProfile, Holder<Biome>> islands = new EnumMap<>(BiomeProfile.class);

    private OnePieceBiomeSource(Holder<Biome> ocean, Holder<Biome> temperate, Holder<Biome> tropical, Holder<Biome> desert,
            Holder<Biome> snowy, Holder<Biome> volcanic) {
        this.ocean = ocean;
        islands.put(BiomeProfile.TEMPERATE, temperate);
        islands.put(BiomeProfile.TROPICAL, tropical);
        islands.put(BiomeProfile.DESERT, desert);
        islands.put(BiomeProfile.SNOWY, snowy);
        islands.put(BiomeProfile.VOLCANIC, volcanic);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // The possible biomes are the ocean plus the five island holders.
        return Stream.concat(Stream.of(ocean), islands.values().stream());
    }

    /** Quart coordinates: one per four blocks. */
    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        // Shifting by 2 turns quarts into blocks, e.g. quart 5 into block 20. y is ignored, so a
        // whole column shares one biome; the seed comes from worldSeed() because no seed is passed
        // in.
        return OnePieceGeography.islandAt(OnePieceChunkGenerator.worldSeed(), x << 2, z << 2)
                .map(island -> islands.get(island.biomeProfile())).orElse(ocean);
    }
}
