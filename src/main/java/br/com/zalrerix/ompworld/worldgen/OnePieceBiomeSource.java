package br.com.zalrerix.ompworld.worldgen;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.biome.BiomeSource;

/**
 * The biome source the One Piece generator is built with. It holds no settings, so it encodes to
 * an empty object and decodes from any input.
 */
public class OnePieceBiomeSource extends BiomeSource {
    public static final Codec<OnePieceBiomeSource> CODEC = Codec.PASSTHROUGH.xmap(
            dynamic -> new OnePieceBiomeSource(),
            source -> new Dynamic<>(JsonOps.INSTANCE, new JsonObject()));

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }
}
