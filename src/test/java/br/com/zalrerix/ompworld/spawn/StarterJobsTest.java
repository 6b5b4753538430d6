package br.com.zalrerix.ompworld.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class StarterJobsTest {
    @TempDir
    Path dir;

    @Test
    void startersLandSwitchLockRespawnTeleportAndAdminTools() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Zoro");
        game.run("join Sanji");
        game.run("join Robin op");
        PlayerSpawnData spawns = PlayerSpawnData.get(game.server().m_129783_());
        UUID zoro = game.player("Zoro").m_20148_();
        UUID sanji = game.player("Sanji").m_20148_();
        // Each newcomer lands on the least-populated starter.
        String landed = game.run("tick 30");
        assertTrue(landed.contains("[Zoro] (action bar) Initial spawn set to Island Alvorada.")
                && landed.contains("[Sanji] (action bar) Initial spawn set to Island Boreal."), landed);
        assertFalse(spawns.initialSpawnPending(zoro));

        // The sky drop does not hurt; once on the ground the protection ends.
        assertTrue(game.run("fall Zoro 80").contains("no fall damage"));
        ServerPlayer player = game.player("Zoro");
        int x = player.m_146903_(), z = player.m_146907_();
        game.run("tp Zoro " + x + " " + player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) + " " + z);
        game.run("tick 12");
        assertTrue(game.run("fall Zoro 10").contains("Zoro health 13.0"));

        // /starter switches while on the starter island.
        assertTrue(game.run("as Zoro /starter east").contains("That is already your starter island."));
        game.run("as Zoro /starter west");
        assertTrue(game.run("tick 40").contains("[Zoro] Starter island changed to Island Poente."));
        assertEquals(UniqueIslandCatalog.WEST_BLUE_STARTER, spawns.assignedIsland(zoro).orElseThrow());

        // Off the island the choice locks, at once by /starter or on the next tick.
        game.run("tp Sanji 0 120 0");
        assertTrue(game.run("as Sanji /starter east").contains("You must be on your current starter island to change starters."));
        assertFalse(spawns.starterChoiceOpen(sanji));
        game.run("tp Zoro 0 120 0");
        game.run("tick");
        assertTrue(game.run("as Zoro /starter north").contains("You already left your starter island; starter changes are now locked."));

        // Without a bed the player respawns on the starter island.
        game.run("die Zoro");
        game.run("respawn Zoro");
        assertTrue(game.run("tick 40").contains("[Zoro] (action bar) You respawned at Island Poente."));

        // Operators travel anywhere; public travel with fast travel off still needs Haki for the Red Line.
        assertTrue(game.run("as Sanji /island tp nowhere").contains("Target island not found: nowhere."));
        game.run("as Robin /island tp dressrosa");
        assertTrue(game.run("tick 60").contains("[Robin] (action bar) Arrived at Dressrosa."));
        game.run("/island settings fasttravel false");
        game.run("as Sanji /island tp alabasta");
        assertTrue(game.run("tick 60").contains("[Sanji] (action bar) Arrived at Alabasta."));
        assertTrue(game.run("as Sanji /island tp mariejois").contains("Adept Armament Haki is needed to land there."));

        // Spawn info and a reroll that moves the player to another starter.
        String info = game.run("/island admin spawninfo Sanji");
        assertTrue(info.contains("Sanji: Ilha Boreal") && info.contains("Ilha Poente: 2 jogadores."), info);
        assertTrue(game.run("/island admin rerollspawn Sanji").contains("Spawn de Sanji redefinido para"));
        assertNotEquals(UniqueIslandCatalog.NORTH_BLUE_STARTER, spawns.assignedIsland(sanji).orElseThrow());
        assertTrue(game.run("tick 60").contains("[Sanji] (action bar) Arrived at Ilha"));
        game.stop();
    }
}
