/*
 * Runs a StandInGame server in a temporary directory and checks generation end to end: structure
 * footprints, chest loot and mobs on an island and at sea, then the install of an imported island
 * pack with its coast shaping and water cleanup. The server takes its config folder from
 * FMLPaths.CONFIGDIR and its layout from the global WorldOptions, so reset() clears both after
 * each test. Commands go in as text through game.run, and the assertions read its string replies.
 */
package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class WorldGenerationJobsTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        FMLPaths.CONFIGDIR.set(null);
        WorldOptions.resetActive();
    }

    @Test
    void islandAndSeaStructuresGetTheirFootprintChestLootAndMobs() throws Exception {
        Properties seed = new Properties();
        seed.setProperty("level-seed", "5");
        StandInGame game = StandInGame.start(dir, seed, false);
        ServerLevel level = game.server().m_129783_();
        game.run("join Luffy op");

        OmpStructureDefinition castle = OmpStructureCatalog.islandStructures(UniqueIslandCatalog.byId("alabasta").orElseThrow()).get(0);
        // centerX - halfX is the footprint's low corner; for example a centre of 100 with a half
        // width of 5 gives x = 95.
        int x = castle.centerX() - castle.halfX(), z = castle.centerZ() - castle.halfZ();
        // WORLD_SURFACE gives the height one above a column's top block, so subtracting one lands
        // on that block, where the chest should stand.
        int chestY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        assertEquals("minecraft:chest", game.run("block " + x + " " + chestY + " " + z));
        assertEquals("minecraft:smooth_stone", game.run("block " + x + " " + (chestY - 1) + " " + z));
        // One column west, outside the footprint, the top block is not smooth stone, so the
        // foundation does not spill past the edge.
        assertFalse(game.run("block " + (x - 1) + " " + (level.m_6924_(Heightmap.Types.WORLD_SURFACE, x - 1, z) - 1) + " " + z).contains("smooth_stone"));
        // Its chest fills from ompworld:chests/fruit_cache; of its bandits only the registered grunts (twice) stand on it.
        game.run("rightclick Luffy " + x + " " + chestY + " " + z);
        assertTrue(((ChestBlockEntity) level.m_7702_(new BlockPos(x, chestY, z))).items().stream().anyMatch(stack -> !stack.m_41619_()));
        assertEquals(2, level.m_6443_(Mob.class, new AABB(x - 1, chestY, z - 1, x + 2, chestY + 3, z + 2), mob -> true).size());

        // Seed 5L matches level-seed 5, so the catalog lists the structures the server built; this
        // takes the first in a 128000 by 96000 window around the origin.
        OmpStructureDefinition ship = OmpStructureCatalog.seaStructuresNear(5L, -64_000, -48_000, 64_000, 48_000).get(0);
        int shipX = ship.centerX() - ship.halfX(), shipZ = ship.centerZ() - ship.halfZ();
        assertEquals("minecraft:chest", game.run("block " + shipX + " 64 " + shipZ));
        // Smooth stone at the far z edge, centerZ + halfZ, with water one block beyond, shows that
        // edge row belongs to the footprint.
        assertEquals("minecraft:smooth_stone", game.run("block " + ship.centerX() + " 63 " + (ship.centerZ() + ship.halfZ())));
        assertEquals("minecraft:water", game.run("block " + ship.centerX() + " 63 " + (ship.centerZ() + ship.halfZ() + 1)));
        game.stop();
    }

    @Test
    void islandPackInstallsShapesItsCoastAndKeepsItsChunksFromTheOceanNormalizer() throws Exception {
        WorldOptions options = WorldOptions.legacyDefaults().toBuilder().importedIslands(true).build();
        WorldOptions.activate(options);
        int x = 30_000, z = -20_000;
        // Steps by 704, which is 44 chunks, so x keeps its offset within its chunk, until the
        // window holds no island or sea structure and both x and x + 96 are open ocean.
        while (!OnePieceGeography.islandsNear(5L, x - 64, z - 64, x + 160, z + 64).isEmpty()
                || !OmpStructureCatalog.seaStructuresNear(5L, x - 64, z - 64, x + 160, z + 64).isEmpty()
                || !OnePieceGeography.isCanonicalOceanColumn(5L, x, z) || !OnePieceGeography.isCanonicalOceanColumn(5L, x + 96, z)) {
            x += 704;
        }
        // For example x = 30000 gives cx = 1875 and edgeX = 30000, the chunk's west edge; farX
        // lies six chunks further east.
        int cx = x >> 4, cz = z >> 4, edgeX = cx * 16, farX = edgeX + 96;
        Path pack = Files.createDirectories(dir.resolve("config/ompworld/extracted_islands/region"));
        byte[] region = new byte[8192];
        region[4096 + 3] = 42;
        Files.write(pack.resolve("r.0.0.mca"), region);
        // Both index files sit beside region/ and name only this chunk for alabasta; the coast
        // height 60 is what the sand-then-water check below expects.
        Files.writeString(pack.resolveSibling("chunks.csv"), "group_id,target_chunk_x,target_chunk_z\nalabasta," + cx + "," + cz + "\n");
        Files.writeString(pack.resolveSibling("coast_edges.csv"), "group_id,chunk_x,chunk_z,side,height\nalabasta," + cx + "," + cz + ",0,60\n");
        Properties props = new Properties();
        props.setProperty("level-seed", "5");
        // The server gets the same options as JSON, so it lays out the world that the search above
        // assumed.
        props.setProperty("generator-settings", options.toJson().toString());

        // The pack's region files land in the new world, with the marker.
        StandInGame game = StandInGame.start(dir, props, false);
        assertTrue(Files.readString(dir.resolve("world/ompworld_extracted_islands.installed")).contains("regionFiles=1"));
        assertTrue(Files.exists(dir.resolve("world/region/r.0.0.mca")));
        // The sea floor rises to the imported coast height at its edge and is natural further out.
        assertEquals("minecraft:sand", game.run("block " + edgeX + " 60 " + (z | 8)));
        assertEquals("minecraft:water", game.run("block " + edgeX + " 61 " + (z | 8)));
        assertEquals("minecraft:sand", game.run("block " + farX + " 40 " + z));
        // Alabasta, which the pack brings, is not built again: outside the pack's chunk its centre is sea.
        IslandDefinition alabasta = UniqueIslandCatalog.byId("alabasta").orElseThrow();
        assertTrue(alabasta.extracted());
        assertEquals("minecraft:water", game.run("block " + alabasta.centerX() + " 63 " + alabasta.centerZ()));
        // Water raised above the sea is cleared outside the imported chunks, unless something caps it.
        game.run("join Luffy op");
        // Water goes in the imported chunk, in open sea six chunks east, and beside that under a
        // stone cap; after 40 ticks only the uncapped water outside the pack is gone.
        for (String line : new String[] {"place Luffy " + edgeX + " 64 " + z + " minecraft:water", "place Luffy " + farX + " 64 " + z + " minecraft:water",
                "place Luffy " + farX + " 64 " + (z + 1) + " minecraft:water", "place Luffy " + farX + " 65 " + (z + 1) + " minecraft:stone"}) {
            assertTrue(game.run(line).startsWith("placed"), line);
        }
        game.run("tick 40");
        assertEquals("minecraft:water", game.run("block " + edgeX + " 64 " + z));
        assertEquals("minecraft:air", game.run("block " + farX + " 64 " + z));
        assertEquals("minecraft:water", game.run("block " + farX + " 64 " + (z + 1)));
        game.stop();

        // Other layouts must move the pack's chunks, and a pack without its full index stops the start.
        props.setProperty("generator-settings", "{\"importedIslands\":true}");
        props.setProperty("level-name", "compact");
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> StandInGame.start(dir, props, false));
        // The pack written above indexes one chunk in one group, short of the counts the cause
        // message names, so the start fails.
        assertTrue(refused.getCause().getMessage().startsWith("Expected 187607 imported chunks in 39 groups"), refused.getCause().getMessage());
    }
}
