// Stand-in for Minecraft's ChunkAccess: the blocks, block entities and heightmaps of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Blocks are kept as flat 4096-entry arrays per 16-block section with no biome data, unlike
 * Minecraft's paletted sections, which also hold biomes. m_8092_ ignores its flag, so nothing
 * tracks unsaved changes. Because level() returns null here, setting blocks makes block entities
 * only in subclasses that override it.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final int maxY;
    private final BlockState[][] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.chunkPos = pos;
        this.minY = height.m_141937_();
        this.maxY = height.m_151558_();
        this.sections = new BlockState[(maxY - minY + 15) >> 4][];
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_151558_() {
        return maxY;
    }

    public abstract ChunkStatus getStatus();

    protected Level level() {
        return null;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    @Override
    public synchronized BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < minY || y >= maxY) return Blocks.f_50016_.m_49966_();
        BlockState[] section = sections[(y - minY) >> 4];
        return section == null ? Blocks.f_50016_.m_49966_() : section[index(pos.m_123341_(), y, pos.m_123343_())];
    }

    public synchronized BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (y < minY || y >= maxY) return null;
        int sectionIndex = (y - minY) >> 4;
        BlockState[] section = sections[sectionIndex];
        if (section == null) {
            if (state.m_60795_()) return null;
            section = sections[sectionIndex] = new BlockState[4096];
            Arrays.fill(section, Blocks.f_50016_.m_49966_());
        }
        BlockState previous = section[index(x, y, z)];
        if (previous == state) return null;
        section[index(x, y, z)] = state;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
        // A chunk still being generated makes no block entities of its own.
        if (level() != null && previous.m_60734_() != state.m_60734_()) {
            BlockPos key = new BlockPos(x, y, z);
            blockEntities.remove(key.m_121878_());
            BlockEntity created = state.m_60734_().m_142194_(key, state);
            if (created != null) {
                created.setLevel(level());
                blockEntities.put(key.m_121878_(), created);
            }
        }
        return previous;
    }

    @Override
    public synchronized BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    public synchronized void m_142169_(BlockEntity blockEntity) {
        blockEntity.setLevel(level());
        blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
    }

    public Map<Structure, StructureStart> m_6633_() {
        return Collections.unmodifiableMap(structureStarts);
    }

    public void m_213792_(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    /** Takes over the blocks, block entities and structure starts of a generated chunk. */
    protected synchronized void copyFrom(ChunkAccess generated) {
        for (int i = 0; i < sections.length; i++) sections[i] = generated.sections[i] == null ? null : generated.sections[i].clone();
        heightmaps.forEach((type, heightmap) -> heightmap.copyFrom(generated.heightmaps.get(type)));
        for (BlockEntity blockEntity : generated.blockEntities.values()) m_142169_(blockEntity);
        structureStarts.putAll(generated.structureStarts);
    }

    public Heightmap heightmap(Heightmap.Types type) {
        return heightmaps.get(type);
    }

    public int m_5885_(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).firstAvailable(x & 15, z & 15) - 1;
    }

    public void m_8092_(boolean unsaved) {
    }
}
