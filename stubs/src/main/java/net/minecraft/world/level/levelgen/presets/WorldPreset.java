// Stand-in for Minecraft's WorldPreset: a named set of dimensions offered when creating a world.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
