/*
 * Tests OnePieceChunkGenerator: decoding from the bundled world preset, codec round trips, the
 * biome source around islands, the land and sea a level builds from it, and which structure starts
 * survive structure creation. Each level-based test decodes the generator from WorldOptions JSON
 * through RegistryOps over the vanilla registries and activates those options; reset clears them
 * afterwards. Ocean columns are found by stepping x east in 700-block jumps from (30 000, -20 000)
 * until OnePieceGeography reports a canonical ocean column for the seed in use.
 */
package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnePieceChunkGeneratorTest {
    /**
     * The ocean search in the level test uses this same seed, so the column it finds is ocean for
     * that level too.
     */
    private static final long SEED = 987L;

    @AfterEach
    void reset() {
        WorldOptions.resetActive();
    }

    @Test
    void presetGeneratorDecodesWithItsBiomesAndRoundTrips() throws Exception {
        JsonObject preset;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(
                "/data/ompworld/worldgen/world_preset/one_piece.json"), StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject generatorJson = preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld")
                .getAsJsonObject("generator");
        assertEquals("ompworld:one_piece", generatorJson.get("type").getAsString());
        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_());
        // The codec's input sits under value, next to the type id checked above, and the preset
        // leaves imported islands off.
        OnePieceChunkGenerator generator = OnePieceChunkGenerator.CODEC.parse(ops, generatorJson.get("value")).result().orElseThrow();
        assertFalse(generator.worldOptions().importedIslands());

        // Encoding needs no registries, and decoding the result with them gives back equal
        // WorldOptions. A bare number 3 is rejected as an empty result rather than an exception.
        JsonElement encoded = OnePieceChunkGenerator.CODEC.encodeStart(JsonOps.INSTANCE, generator).result().orElseThrow();
        OnePieceChunkGenerator decoded = OnePieceChunkGenerator.CODEC.parse(ops, encoded).result().orElseThrow();
        assertEquals(generator.worldOptions(), decoded.worldOptions());
        assertTrue(OnePieceChunkGenerator.CODEC.parse(ops, JsonParser.parseString("3")).result().isEmpty());
        // Without the registries there are no biomes to build it with.
        assertTrue(OnePieceChunkGenerator.CODEC.parse(JsonOps.INSTANCE, encoded).result().isEmpty());

        // Each island's biome profile is one vanilla biome, in quart coordinates; the rest is ocean.
        WorldOptions.activate(generator.worldOptions());
        IslandDefinition alabasta = UniqueIslandCatalog.byId("alabasta").orElseThrow();
        IslandDefinition drum = UniqueIslandCatalog.byId("drum").orElseThrow();
        BiomeSource biomes = generator.m_62218_();
        // Shifting by 2 turns block coordinates into quart coordinates, so a centre x of 1 000
        // becomes 250, and quart y 16 is block y 64.
        assertTrue(biomes.m_203407_(alabasta.centerX() >> 2, 16, alabasta.centerZ() >> 2, null).m_203565_(Biomes.f_48203_));
        assertTrue(biomes.m_203407_(drum.centerX() >> 2, 16, drum.centerZ() >> 2, null).m_203565_(Biomes.f_186761_));
        // Two radii east of Alabasta's centre lies outside the island, so that lookup returns
        // Biomes.f_48174_ instead of the island's biome.
        assertTrue(biomes.m_203407_((alabasta.centerX() + 2 * alabasta.radius()) >> 2, 16, alabasta.centerZ() >> 2, null).m_203565_(Biomes.f_48174_));
    }

    @Test
    void levelMakesIslandLandAndSeaFromTheGenerator(@TempDir Path dir) {
        // With imported islands off, the level shows only what the generator itself places.
        WorldOptions options = WorldOptions.defaults().toBuilder().importedIslands(false).build();
        WorldOptions.activate(options);
        MinecraftServer server = new MinecraftServer(dir, dir.resolve("world"), SEED, true);
        ServerLevel level = new ServerLevel(server, Level.f_46428_, OnePieceChunkGenerator.CODEC
                .parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), options.toJson()).getOrThrow(false, message -> { }));

        IslandDefinition alabasta = UniqueIslandCatalog.byId("alabasta").orElseThrow();
        BlockPos centre = new BlockPos(alabasta.centerX(), 64, alabasta.centerZ());
        // At y 64 Alabasta's centre holds neither the sea block nor a state that passes m_60795_,
        // while the ocean column below does pass m_60795_ at that same height.
        assertNotEquals(Blocks.f_49990_, level.m_8055_(centre).m_60734_());
        assertFalse(level.m_8055_(centre).m_60795_());

        int x = 30_000;
        int z = -20_000;
        // The loop stops only on a canonical ocean column, so this test depends on one existing
        // along this row for SEED.
        while (!OnePieceGeography.isCanonicalOceanColumn(SEED, x, z)) {
            x += 700;
        }
        // In the ocean column y 63 holds the sea block and y 64 above it passes m_60795_, so the
        // water's top is at 63.
        assertEquals(Blocks.f_49990_, level.m_8055_(new BlockPos(x, 63, z)).m_60734_());
        assertTrue(level.m_8055_(new BlockPos(x, 64, z)).m_60795_());
    }

    @Test
    void createStructuresKeepsNativeStartsOnlyWhereThePolicyLetsThemStand(@TempDir Path dir) {
        WorldOptions options = WorldOptions.defaults().toBuilder().importedIslands(false).build();
        WorldOptions.activate(options);
        OnePieceChunkGenerator generator = OnePieceChunkGenerator.CODEC
                .parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), options.toJson()).getOrThrow(false, message -> { });
        // The level's seed 0 matches the 0L passed to the ocean search below, so the column found
        // is ocean for this generator too.
        ServerLevel level = new ServerLevel(new MinecraftServer(dir, dir.resolve("world"), 0L, true), Level.f_46428_, generator);
        MappedRegistry<Structure> registry = new MappedRegistry<>(Registries.f_256944_);
        Structure ship = register(registry, "mineminenomi:pirate/small_ship");
        Structure camp = register(registry, "mineminenomi:bandit/camp");
        Structure village = register(registry, "minecraft:village");
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(registry));
        // Starts are added by hand through chunkWith, so m_255037_ is judged only on which of
        // those starts it keeps.
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(0L, new RandomState(), Map.of());

        // At sea a ship stays and a camp goes; a structure of no managed kind stays anywhere.
        int x = 30_000;
        int z = -20_000;
        while (!OnePieceGeography.isCanonicalOceanColumn(0L, x, z)) {
            x += 700;
        }
        // All three starts are rooted at y 50 around the ocean column.
        ProtoChunk sea = chunkWith(level, x, z, 50, ship, camp, village);
        generator.m_255037_(registries, state, new StructureManager(), sea, new StructureTemplateManager());
        // Every start is still found afterwards, since get(camp) must return one to be asserted
        // on; a dropped start is marked by failing m_73603_, not removed from the chunk.
        assertTrue(sea.m_6633_().get(ship).m_73603_());
        assertFalse(sea.m_6633_().get(camp).m_73603_());
        assertTrue(sea.m_6633_().get(village).m_73603_());

        // On Alabasta's land, rooted at its surface, the camp stays and the ship goes.
        IslandDefinition alabasta = UniqueIslandCatalog.byId("alabasta").orElseThrow();
        // The starts are rooted at the WORLD_SURFACE_WG height the generator reports for the
        // island centre, so they sit on the surface instead of at a fixed y.
        int surface = generator.m_214096_(alabasta.centerX(), alabasta.centerZ(), Heightmap.Types.WORLD_SURFACE_WG, level, null);
        ProtoChunk land = chunkWith(level, alabasta.centerX(), alabasta.centerZ(), surface, ship, camp);
        generator.m_255037_(registries, state, new StructureManager(), land, new StructureTemplateManager());
        assertFalse(land.m_6633_().get(ship).m_73603_());
        assertTrue(land.m_6633_().get(camp).m_73603_());
    }

    /**
     * Uses the same id for the registry key and for the Structure itself, and returns the
     * registered value.
     */
    private static Structure register(MappedRegistry<Structure> registry, String id) {
        return registry.register(ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(id)), new Structure(new ResourceLocation(id)));
    }

    /** A chunk being generated with one 17x17 start of each structure, rooted at rootY around x, z. */
    private static ProtoChunk chunkWith(ServerLevel level, int x, int z, int rootY, Structure... structures) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(new BlockPos(x, 0, z)), level);
        for (Structure structure : structures) {
            // The box is inclusive, so it spans 11 layers upward from rootY. With x 30 000, the
            // first block of chunk 1875, x - 8 already falls in chunk 1874, so a box can reach
            // past the chunk it is added to.
            BoundingBox box = new BoundingBox(x - 8, rootY, z - 8, x + 8, rootY + 10, z + 8);
            chunk.m_213792_(structure, new StructureStart(structure, chunk.m_7697_(), List.of(new StructurePiece(box))));
        }
        return chunk;
    }
}
