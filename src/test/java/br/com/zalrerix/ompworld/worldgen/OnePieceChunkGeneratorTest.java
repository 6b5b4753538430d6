package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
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

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnePieceChunkGeneratorTest {
    private static final long SEED = 987L;

    @AfterEach
    void reset() {
        WorldOptions.resetActive();
    }

    @Test
    void presetGeneratorDecodesAndRoundTrips() throws Exception {
        JsonObject preset;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(
                "/data/ompworld/worldgen/world_preset/one_piece.json"), StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject generatorJson = preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld")
                .getAsJsonObject("generator");
        assertEquals("ompworld:one_piece", generatorJson.get("type").getAsString());
        OnePieceChunkGenerator generator = OnePieceChunkGenerator.CODEC.parse(JsonOps.INSTANCE, generatorJson)
                .result().orElseThrow();
        assertFalse(generator.worldOptions().importedIslands());
        assertSame(generator.worldOptions(), generator.worldOptions());

        JsonElement encoded = OnePieceChunkGenerator.CODEC.encodeStart(JsonOps.INSTANCE, generator).result().orElseThrow();
        OnePieceChunkGenerator decoded = OnePieceChunkGenerator.CODEC.parse(JsonOps.INSTANCE, encoded).result().orElseThrow();
        assertEquals(generator.worldOptions(), decoded.worldOptions());
        assertTrue(OnePieceChunkGenerator.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("3")).result().isEmpty());
    }

    @Test
    void levelMakesIslandLandAndSeaFromTheGenerator(@TempDir Path dir) {
        WorldOptions options = WorldOptions.defaults().toBuilder().importedIslands(false).build();
        WorldOptions.activate(options);
        MinecraftServer server = new MinecraftServer(dir, dir.resolve("world"), SEED, true);
        ServerLevel level = new ServerLevel(server, Level.f_46428_, new OnePieceChunkGenerator(options));

        IslandDefinition alabasta = UniqueIslandCatalog.byId("alabasta").orElseThrow();
        BlockPos centre = new BlockPos(alabasta.centerX(), 64, alabasta.centerZ());
        assertNotEquals(Blocks.f_49990_, level.m_8055_(centre).m_60734_());
        assertFalse(level.m_8055_(centre).m_60795_());

        int x = 30_000;
        int z = -20_000;
        while (!OnePieceGeography.isCanonicalOceanColumn(SEED, x, z)) {
            x += 700;
        }
        assertEquals(Blocks.f_49990_, level.m_8055_(new BlockPos(x, 63, z)).m_60734_());
        assertTrue(level.m_8055_(new BlockPos(x, 64, z)).m_60795_());
    }
}
