// Stand-in for Minecraft's WorldDimensions: the dimensions a world is created with, by level-stem key.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public WorldDimensions {
        dimensions = Map.copyOf(dimensions);
    }

    public ChunkGenerator m_246737_() {
        LevelStem overworld = dimensions.get(LevelStem.f_63971_);
        if (overworld == null) throw new IllegalStateException("Overworld settings missing");
        return overworld.f_63976_();
    }

    /**
     * The registries argument is ignored here; the game's version reads the overworld's dimension
     * type from it.
     */
    public WorldDimensions m_246747_(RegistryAccess.Frozen registries, ChunkGenerator generator) {
        Map<ResourceKey<LevelStem>, LevelStem> replaced = new LinkedHashMap<>(dimensions);
        replaced.put(LevelStem.f_63971_, new LevelStem(generator));
        return new WorldDimensions(replaced);
    }
}
