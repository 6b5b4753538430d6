/*
 * Checks where the island landing logic puts a player under two world layouts, and that dimension
 * travel depends on the island the player is on. The first test builds a level from each
 * WorldOptions layout and asks IslandLanding for the base point of two islands. It then confirms
 * that the landing search returns that same point, at the depth or height the island's layer
 * requires. The second test drives a running game through text commands: a portal is refused on
 * one island and allowed on another, dimension requests report which island they lead to, and a
 * return to the overworld must leave the player on a safe spot of that island.
 */
package br.com.zalrerix.ompworld.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import net.minecraft.resources.RegistryOps;
import net.minecraft.data.registries.VanillaRegistries;
import com.mojang.serialization.JsonOps;

class IslandLayoutLandingTest {
    private StandInGame game;

    @AfterEach
    void reset() {
        // Only the second test starts a game, so after the first this field is still null.
        if (game != null) game.stop();
        // WorldOptions.activate sets shared static state, so it is cleared here to keep one test's
        // layout out of the next.
        WorldOptions.resetActive();
    }

    @Test
    void fishmanLandsOnTheSeaFloorAndSkypieaInTheSkyUnderEachLayout(@TempDir Path dir) {
        WorldOptions compact = WorldOptions.defaults().toBuilder().importedIslands(false).build();
        // Two passes: the compact defaults, then the same options with worldRadius 96 000 and
        // northNegative false. Each pass gets its own world folder named by its radius, so the two
        // servers never share a save.
        for (WorldOptions options : List.of(compact, compact.toBuilder().worldRadius(96_000).northNegative(false).build())) {
            WorldOptions.activate(options);
            MinecraftServer server = new MinecraftServer(dir, dir.resolve("world" + options.worldRadius()), 42L, true);
            // The generator is decoded from the options' JSON through the vanilla registries, and
            // getOrThrow(false, …) throws on a failed decode instead of handing back a partial
            // result.
            ServerLevel level = new ServerLevel(server, Level.f_46428_, OnePieceChunkGenerator.CODEC
                    .parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), options.toJson()).getOrThrow(false, message -> { }));
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Jinbe"));
            for (String id : List.of("fishman_island", "skypiea")) {
                IslandDefinition island = UniqueIslandCatalog.byId(id).orElseThrow();
                BlockPos base = IslandLanding.base(level, island);
                // The chunks around the base are requested before the search, so the landing
                // checks run over chunks the level has already been asked for.
                loadAround(level, base);
                // The layout's own point passes every landing check, so the search keeps it.
                assertEquals(base, IslandLanding.find(player, level, island), id);
                // The dome lies under the sea, the sky island over it.
                assertEquals(Blocks.f_49990_, level.m_8055_(new BlockPos(base.m_123341_(), 63, base.m_123343_())).m_60734_(), id);
                // A SEA_FLOOR island must sit at y -17 or lower, and any other layer, here only
                // skypiea's, at y 143 or higher.
                assertTrue(island.layer() == IslandLayer.SEA_FLOOR ? base.m_123342_() <= -17 : base.m_123342_() >= 143, id);
            }
        }
    }

    @Test
    void netherOpensOnIlhaInfernalAndTheEndInTheDungeonOfIlhaDoFimWithReturnsToThem(@TempDir Path dir) throws Exception {
        Properties settings = new Properties();
        // Seed 42 makes the island layout repeatable, and the generator-settings JSON turns
        // mmnmRules off.
        settings.setProperty("level-seed", "42");
        settings.setProperty("generator-settings", "{\"mmnmRules\": false}");
        game = StandInGame.start(dir, settings, true);
        game.run("join Bob");
        ServerPlayer bob = game.player("Bob");
        IslandDefinition infernal = UniqueIslandCatalog.byId("nether_gateway").orElseThrow();
        IslandDefinition fim = UniqueIslandCatalog.byId("fim").orElseThrow();
        // The two islands lie in different seas, and the dim replies below name those seas.
        assertEquals(RegionType.SOUTH_BLUE, OnePieceGeography.regionAt(infernal.centerX(), infernal.centerZ()));
        assertEquals(RegionType.NORTH_BLUE, OnePieceGeography.regionAt(fim.centerX(), fim.centerZ()));

        // Standing on Fim's top surface block, the portal is refused, and both dim requests answer
        // with the island they redirect to instead of changing dimension.
        String onFim = fim.centerX() + " " + surface(bob, fim) + " " + fim.centerZ();
        game.run("tp Bob " + onFim);
        assertTrue(game.run("portal Bob " + onFim).contains("portal canceled"));
        assertTrue(game.run("dim Bob nether").contains("Infernal Island in South Blue"));
        assertTrue(game.run("dim Bob end").contains("End Island dungeon in North Blue"));
        // Moved down to y 40 under Fim's centre, the same end request now reaches the_end rather
        // than a redirect message.
        game.run("tp Bob " + fim.centerX() + " 40 " + fim.centerZ());
        assertTrue(game.run("dim Bob end").contains("the_end"));
        // The return asks for 0 80 0, yet the landing check below expects Bob on Fim, so the
        // return goes to the island he left from and not to those coordinates.
        game.run("dim Bob overworld 0 80 0");
        assertLandedOn(fim, bob);

        String onInfernal = infernal.centerX() + " " + surface(bob, infernal) + " " + infernal.centerZ();
        game.run("tp Bob " + onInfernal);
        // On Infernal the portal is allowed, and the nether request goes straight to the_nether.
        assertTrue(game.run("portal Bob " + onInfernal).contains("portal allowed"));
        assertTrue(game.run("dim Bob nether").contains("the_nether"));
        game.run("dim Bob overworld 0 80 0");
        assertLandedOn(infernal, bob);
    }

    /**
     * Standing height for tp and portal commands: the MOTION_BLOCKING_NO_LEAVES heightmap value at
     * the island centre, read from the player's level.
     */
    private static int surface(ServerPlayer player, IslandDefinition island) {
        return player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, island.centerX(), island.centerZ());
    }

    /**
     * Passes when the player is in Level.f_46428_ and his block position satisfies
     * IslandLanding.safePosition for the island with a last argument of 0. The chunks around the
     * feet are requested first, and the failure message carries the island id and position.
     */
    private static void assertLandedOn(IslandDefinition island, ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        loadAround(player.m_284548_(), feet);
        assertEquals(Level.f_46428_, player.m_284548_().m_46472_());
        assertTrue(IslandLanding.safePosition(player, player.m_284548_(), island, feet, 0), island.id() + " " + feet);
    }

    /**
     * Requests the 3x3 chunks centred on the chunk that holds pos. Shifting by 4 turns block
     * coordinates into chunk coordinates: x -1 gives chunk -1 and x 31 gives chunk 1.
     */
    private static void loadAround(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                level.m_6325_((pos.m_123341_() >> 4) + dx, (pos.m_123343_() >> 4) + dz);
    }
}
