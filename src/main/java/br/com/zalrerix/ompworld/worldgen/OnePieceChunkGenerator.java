package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.entity.SpawnEntityTypes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The One Piece overworld: open sea with its surface at y 63, island land on each island's
 * footprint, and the Red Line and Reverse Mountain as a high wall cut by the channels. The
 * generator's data is the options object itself; its biomes come from the registries it is read
 * with.
 */
public class OnePieceChunkGenerator extends ChunkGenerator {
    public static final Codec<OnePieceChunkGenerator> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            OnePieceChunkGenerator::decode, generator -> new Dynamic<>(JsonOps.INSTANCE, generator.options.toJson()));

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

    private OnePieceChunkGenerator(WorldOptions options, OnePieceBiomeSource biomes) {
        super(biomes);
        this.options = options;
        this.coastline = new ImportedCoastline(options);
    }

    private static <T> DataResult<OnePieceChunkGenerator> decode(Dynamic<T> dynamic) {
        return WorldOptions.CODEC.parse(dynamic).flatMap(options -> OnePieceBiomeSource.CODEC
                .parse(dynamic.getOps(), dynamic.getOps().emptyMap()).map(biomes -> new OnePieceChunkGenerator(options, biomes)));
    }

    public WorldOptions worldOptions() {
        return options;
    }

    public OnePieceChunkGenerator withOptions(WorldOptions options) {
        return new OnePieceChunkGenerator(options, (OnePieceBiomeSource) m_62218_());
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /** Where the host hands no seed: the world's, as the rest of the mod reads it, or 0 with no server running. */
    static long worldSeed() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129783_() == null ? 0L : server.m_129783_().m_7328_();
    }

    /** The land needs the world seed, which the host hands on with the surface step; nothing is laid here. */
    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Lays the columns. Each catalog structure that meets the chunk lays its footprint on the top
     * block of its columns. Its low x, low z corner, clear of the island centres where players land,
     * gets its loot chest, placed through the region so that the chest's block entity exists.
     */
    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
        long seed = region.m_7328_();
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        List<OmpStructureDefinition> structures = structuresNear(seed, chunk.m_7697_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                BlockState[] column = column(seed, x, z);
                int top = top(column);
                OmpStructureDefinition cornered = null;
                for (OmpStructureDefinition structure : structures) {
                    if (structure.intersects(x, z, x, z)) column[top] = FLOOR;
                    if (cornered(structure, x, z)) cornered = structure;
                }
                for (int i = 0; i < column.length; i++) {
                    if (column[i] != AIR) {
                        chunk.m_6978_(pos.m_122178_(x, MIN_Y + i, z), column[i], false);
                    }
                }
                if (cornered != null) {
                    BlockPos chestPos = new BlockPos(x, MIN_Y + top + 1, z);
                    region.m_7731_(chestPos, CHEST, 2);
                    if (region.m_7702_(chestPos) instanceof RandomizableContainerBlockEntity chest) {
                        chest.m_59626_(cornered.lootTable(), seed ^ chestPos.m_121878_());
                    }
                }
            }
        }
    }

    /** Nothing is carved: the sea floor, the islands and the channels stand as they are laid. */
    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures,
            ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /** The registered mobs of each structure cornered in the chunk stand on its chest. Ids no mod registers are skipped. */
    @Override
    public void m_6929_(WorldGenRegion region) {
        long seed = region.m_7328_();
        ChunkPos chunk = region.m_143488_();
        for (OmpStructureDefinition structure : structuresNear(seed, chunk)) {
            int x = structure.centerX() - structure.halfX();
            int z = structure.centerZ() - structure.halfZ();
            if (x >> 4 != chunk.f_45578_ || z >> 4 != chunk.f_45579_) continue;
            int y = MIN_Y + top(column(seed, x, z)) + 2;
            for (ResourceLocation id : structure.mobSpawns()) {
                EntityType<?> type = SpawnEntityTypes.find(id);
                Entity mob = type == null ? null : type.m_20615_(region.m_6018_());
                if (mob != null) {
                    mob.m_7678_(x + 0.5D, y, z + 0.5D, 0.0F, 0.0F);
                    region.m_7967_(mob);
                }
            }
        }
    }

    /** Mine Mine no Mi and MinePiece structures stay only where NativeStructurePlacementPolicy lets them stand. */
    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk,
            StructureTemplateManager templates) {
        super.m_255037_(registries, state, structures, chunk, templates);
        Registry<Structure> registry = registries.m_175515_(Registries.f_256944_);
        for (Map.Entry<Structure, StructureStart> start : List.copyOf(chunk.m_6633_().entrySet())) {
            if (!NativeStructurePlacementPolicy.canKeep(registry.m_7981_(start.getKey()), start.getValue(), this, state, chunk)) {
                chunk.m_213792_(start.getKey(), StructureStart.f_73561_);
            }
        }
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        BlockState[] column = column(worldSeed(), x, z);
        for (int i = column.length - 1; i >= 0; i--) {
            if (type.m_64299_().test(column[i])) return MIN_Y + i + 1;
        }
        return MIN_Y;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        return new NoiseColumn(MIN_Y, column(worldSeed(), x, z));
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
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

    /** The sea structures and the structures of built islands that meet the chunk. */
    private List<OmpStructureDefinition> structuresNear(long seed, ChunkPos chunk) {
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        List<OmpStructureDefinition> structures = OmpStructureCatalog.seaStructuresNear(seed, minX, minZ, minX + 15, minZ + 15);
        for (IslandDefinition island : OnePieceGeography.islandsNear(seed, minX, minZ, minX + 15, minZ + 15)) {
            if (built(island)) OmpStructureCatalog.islandStructures(island).stream()
                    .filter(structure -> structure.intersects(minX, minZ, minX + 15, minZ + 15)).forEach(structures::add);
        }
        return structures;
    }

    private static boolean cornered(OmpStructureDefinition structure, int x, int z) {
        return structure.centerX() - structure.halfX() == x && structure.centerZ() - structure.halfZ() == z;
    }

    /** The index of the column's highest block that is not air. */
    private static int top(BlockState[] column) {
        int top = column.length - 1;
        while (top > 0 && column[top] == AIR) top--;
        return top;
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
