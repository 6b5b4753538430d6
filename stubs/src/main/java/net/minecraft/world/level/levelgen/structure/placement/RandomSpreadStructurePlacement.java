// Stand-in for Minecraft's RandomSpreadStructurePlacement: one seeded candidate chunk per spacing-sized grid cell.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int m_205003_() {
        return spacing;
    }

    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        // The seed mixes cell and salt with XOR into java.util.Random, unlike the game's worldgen
        // random, so candidates differ from the game's for the same seed.
        Random random = new Random(seed ^ cellX * 341873128712L ^ cellZ * 132897987541L ^ salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos candidate = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return candidate.f_45578_ == chunkX && candidate.f_45579_ == chunkZ;
    }
}
