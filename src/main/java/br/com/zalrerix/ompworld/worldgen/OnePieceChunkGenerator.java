package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.entity.SpawnEntityTypes;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The One Piece overworld: open sea with its surface at y 63, island land on each island's
 * footprint, and the Red Line and Reverse Mountain as a high wall cut by the channels. The
 * generator's JSON form is the options object itself.
 */
public class OnePieceChunkGenerator extends ChunkGenerator {
    public static final Codec<OnePieceChunkGenerator> CODEC =
            WorldOptions.CODEC.xmap(OnePieceChunkGenerator::new, OnePieceChunkGenerator::worldOptions);

    private static final int MIN_Y = -64;
    private static final int GEN_DEPTH = 384;
    private static final int SEA_LEVEL = 63;
    private static final int SEA_FLOOR = 40;
    private static final int RED_LINE_TOP = 160;

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState FLOOR = Blocks.f_50705_.m_49966_();
    private static final BlockState CHEST = Blocks.f_50087_.m_49966_();

    private final WorldOptions options;
    private final ImportedCoastline coastline;

    public OnePieceChunkGenerator(WorldOptions options) {
        super(new OnePieceBiomeSource());
        this.options = options;
        this.coastline = new ImportedCoastline(options);
    }

    public WorldOptions worldOptions() {
        return options;
    }

    public OnePieceChunkGenerator withOptions(WorldOptions options) {
        return new OnePieceChunkGenerator(options);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Island positions depend on the world seed, which a chunk only knows through its level; a
     * chunk without a server level is laid out for seed 0. Each catalog structure that meets the
     * chunk lays its footprint on the top block of its columns. Its low x, low z corner, clear of
     * the island centres where players land, gets its loot chest and, on a server level, its mobs.
     */
    @Override
    public void m_213974_(ChunkAccess chunk) {
        ServerLevel level = chunk instanceof LevelChunk levelChunk && levelChunk.getLevel() instanceof ServerLevel server ? server : null;
        long seed = level != null ? level.m_7328_() : 0L;
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        List<OmpStructureDefinition> structures = OmpStructureCatalog.seaStructuresNear(seed, minX, minZ, minX + 15, minZ + 15);
        for (IslandDefinition island : OnePieceGeography.islandsNear(seed, minX, minZ, minX + 15, minZ + 15)) {
            if (built(island)) OmpStructureCatalog.islandStructures(island).stream()
                    .filter(structure -> structure.intersects(minX, minZ, minX + 15, minZ + 15)).forEach(structures::add);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                BlockState[] column = column(seed, x, z);
                int top = column.length - 1;
                while (top > 0 && column[top] == AIR) top--;
                OmpStructureDefinition cornered = null;
                for (OmpStructureDefinition structure : structures) {
                    if (structure.intersects(x, z, x, z)) column[top] = FLOOR;
                    if (structure.centerX() - structure.halfX() == x && structure.centerZ() - structure.halfZ() == z) cornered = structure;
                }
                if (cornered != null) column[top + 1] = CHEST;
                for (int i = 0; i < column.length; i++) {
                    if (column[i] != AIR) {
                        chunk.m_6978_(pos.m_122178_(x, MIN_Y + i, z), column[i], false);
                    }
                }
                if (cornered != null) furnish(chunk, level, seed, cornered, new BlockPos(x, MIN_Y + top + 1, z));
            }
        }
    }

    /** The chest gets the structure's loot table; on a server level its mobs stand on the chest. Ids no mod registers are skipped. */
    private static void furnish(ChunkAccess chunk, ServerLevel level, long seed, OmpStructureDefinition structure, BlockPos chestPos) {
        if (chunk.m_7702_(chestPos) instanceof RandomizableContainerBlockEntity chest) {
            chest.m_59626_(structure.lootTable(), seed ^ chestPos.m_121878_());
        }
        for (ResourceLocation id : level == null ? List.<ResourceLocation>of() : structure.mobSpawns()) {
            EntityType<?> type = SpawnEntityTypes.find(id);
            Entity mob = type == null ? null : type.m_20615_(level);
            if (mob != null) {
                mob.m_7678_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1, chestPos.m_123343_() + 0.5D, 0.0F, 0.0F);
                level.m_7967_(mob);
            }
        }
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        return new NoiseColumn(MIN_Y, column(random.seed(), x, z));
    }

    @Override
    public int m_6337_() {
        return SEA_LEVEL;
    }

    @Override
    public int m_142062_() {
        return MIN_Y;
    }

    @Override
    public int m_6331_() {
        return GEN_DEPTH;
    }

    /**
     * The blocks of one column from MIN_Y up. The channels come first, then Fishman Island's dome,
     * then the Red Line and the rest of the Reverse Mountain as wall, then island land, then sea
     * (with Skypiea's ground in the sky above it). Islands that the imported pack brings are left
     * as sea around their chunks.
     */
    private BlockState[] column(long seed, int x, int z) {
        BlockState[] column = new BlockState[GEN_DEPTH];
        Arrays.fill(column, AIR);
        column[0] = BEDROCK;
        if (OnePieceGeography.isReverseMountainChannel(x, z)) {
            int floor = OnePieceGeography.reverseChannelFloor(seed, x, z);
            fill(column, MIN_Y + 1, floor, STONE);
            fill(column, floor + 1, OnePieceGeography.reverseChannelWaterLevel(seed, x, z), WATER);
            return column;
        }
        IslandDefinition fishman = FishmanIslandLayout.island();
        double fromDome = Math.hypot(x - fishman.centerX(), z - fishman.centerZ());
        if (fromDome <= FishmanIslandLayout.DOME_RADIUS) {
            // Air within DOME_RADIUS - 1 of the floor's centre, a one-block rock shell, sea above.
            fill(column, MIN_Y + 1, FishmanIslandLayout.FLOOR_Y, STONE);
            for (int y = FishmanIslandLayout.FLOOR_Y + 1; y <= SEA_LEVEL; y++) {
                double distance = Math.hypot(fromDome, y - FishmanIslandLayout.FLOOR_Y);
                column[y - MIN_Y] = distance < FishmanIslandLayout.DOME_RADIUS - 1 ? AIR
                        : distance <= FishmanIslandLayout.DOME_RADIUS ? STONE : WATER;
            }
            return column;
        }
        if (OnePieceGeography.isReverseMountainArea(x, z) || OnePieceGeography.regionAt(x, z) == RegionType.RED_LINE) {
            fill(column, MIN_Y + 1, RED_LINE_TOP, STONE);
            return column;
        }
        Optional<IslandDefinition> island = OnePieceGeography.islandAt(seed, x, z).filter(this::built);
        if (island.isPresent() && island.get().layer() != IslandLayer.SKY) {
            int ground = islandGround(island.get(), x, z);
            boolean beach = ground <= SEA_LEVEL + 2;
            fill(column, MIN_Y + 1, ground - 4, STONE);
            fill(column, ground - 3, ground - 1, beach ? SAND : DIRT);
            fill(column, ground, ground, beach ? SAND : GRASS);
            return column;
        }
        if (island.isPresent()) {
            fill(column, SkypieaLayout.GROUND_Y - 3, SkypieaLayout.GROUND_Y - 1, DIRT);
            fill(column, SkypieaLayout.GROUND_Y, SkypieaLayout.GROUND_Y, GRASS);
        }
        // With imports on, the floor rises or sinks toward the imported coasts; otherwise it stays flat.
        int floor = coastline.floor(x, z, SEA_FLOOR);
        fill(column, MIN_Y + 1, floor - 1, STONE);
        fill(column, floor, floor, SAND);
        fill(column, floor + 1, SEA_LEVEL, WATER);
        return column;
    }

    /** Islands that the imported pack brings are not built here. */
    private boolean built(IslandDefinition island) {
        return !options.importedIslands() || !island.extracted();
    }

    /** Island land's top block: heightBoost above the sea at the centre, sinking to it at the edge. */
    static int islandGround(IslandDefinition island, int x, int z) {
        return SEA_LEVEL + 1 + (int) Math.round(island.size().heightBoost * (1.0D - island.distanceRatio(x, z)));
    }

    /** Sets fromY..toY inclusive, clipped to the column. */
    private static void fill(BlockState[] column, int fromY, int toY, BlockState state) {
        for (int y = Math.max(fromY, MIN_Y + 1); y <= Math.min(toY, MIN_Y + GEN_DEPTH - 1); y++) {
            column[y - MIN_Y] = state;
        }
    }
}
