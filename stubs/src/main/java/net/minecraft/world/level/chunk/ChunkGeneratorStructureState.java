// Stand-in for Minecraft's ChunkGeneratorStructureState: the seed, random state and structure placements of a generator.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;
    private final RandomState randomState;
    private final Map<Structure, List<StructurePlacement>> placements;

    /**
     * The placements come ready-made here; the game's class works them out itself from its
     * structure sets and biome source.
     */
    public ChunkGeneratorStructureState(long seed, RandomState randomState, Map<Structure, List<StructurePlacement>> placements) {
        this.seed = seed;
        this.randomState = randomState;
        this.placements = placements;
    }

    public long m_254887_() {
        return seed;
    }

    public RandomState m_255046_() {
        return randomState;
    }

    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        return placements.getOrDefault(structure.m_203334_(), List.of());
    }
}
