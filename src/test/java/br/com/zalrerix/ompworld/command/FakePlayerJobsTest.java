package br.com.zalrerix.ompworld.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class FakePlayerJobsTest {
    @TempDir
    Path dir;

    @Test
    void rotationSpawnsSkinsProtectsRotatesPersistsAndRemovesTheNpcs() throws Exception {
        Properties hybrid = new Properties();
        hybrid.setProperty("fakeplayer-plugin", "true");
        StandInGame game = StandInGame.start(dir, hybrid, false);
        game.run("join Luffy op");
        List<String> configured = game.run("as Luffy /opfakeplayers list").lines().filter(line -> line.startsWith("[Luffy] - "))
                .map(line -> line.substring(10, line.indexOf(" |"))).toList();
        assertEquals(20, configured.size());

        // Two NPCs come online, the hour is announced and the rotation is saved.
        long hour = System.currentTimeMillis() / 3_600_000L;
        String spawn = game.run("as Luffy /opfakeplayers");
        assertTrue(spawn.contains("Rotation enabled. 2 fake players were spawned now") && spawn.contains("[Luffy] [G] [NPCs] Two One Piece NPCs arrived"), spawn);
        List<String> active = npcs(game);
        assertEquals(2, active.size());
        Path state = dir.resolve("config/ompworld/one-piece-fakeplayers.properties");
        assertTrue(Files.readString(state).contains("enabled=true"));

        // 110 ticks later each NPC's profile holds its unsigned skin URL.
        game.run("tick 110");
        String textures = new String(Base64.getDecoder().decode(game.player(active.get(0)).m_36316_().getProperties()
                .get("textures").iterator().next().getValue()), StandardCharsets.UTF_8);
        assertTrue(textures.contains("https://www.minecraftskins.com/uploads/skins/"), textures);

        // A managed NPC takes no damage; a real player with a character's name is not adopted.
        assertEquals("attack on " + active.get(0) + " canceled", game.run("attack Luffy " + active.get(0) + " 5"));
        // Two pairs on, so the character stays outside the rotation should the hour turn during the test.
        String idle = configured.get((Math.min(configured.indexOf(active.get(0)), configured.indexOf(active.get(1))) + 4) % 20);
        game.run("join " + idle);
        assertTrue(game.run("attack Luffy " + idle + " 5").contains(idle + " health 15.0"));
        game.run("leave " + idle);

        // The periodic pass sends an NPC outside the rotation away and keeps the active ones.
        game.run("/fakeplayer spawn " + idle + " minecraft:overworld 0 100 0");
        game.run("tick 1090");
        assertNull(game.player(idle));
        assertEquals(2, npcs(game).size());
        game.stop();

        // With the rotation saved, a restart brings the same NPCs back 100 ticks in, without a new announcement.
        game = StandInGame.start(dir, hybrid, false);
        game.run("join Luffy op");
        String respawn = game.run("tick 100");
        assertTrue(hour != System.currentTimeMillis() / 3_600_000L || !respawn.contains("[NPCs]"), respawn);
        assertEquals(2, npcs(game).size());

        // List and remove.
        assertTrue(game.run("as Luffy /opfakeplayers list").contains("Persistence: 2 NPCs per hour rotation."));
        assertTrue(game.run("as Luffy /opfakeplayers remove").contains("Removal requested for 2 One Piece fake players. Persistence disabled."));
        assertEquals(List.of(), npcs(game));
        assertTrue(Files.readString(state).contains("enabled=false"));
        game.stop();

        // Without the plugin the rotation is refused and nothing is saved.
        StandInGame plain = StandInGame.start(dir.resolve("plain"), null, false);
        plain.run("join Luffy op");
        assertTrue(plain.run("as Luffy /opfakeplayers").contains("Command /fakeplayer is not registered."));
        assertFalse(Files.exists(dir.resolve("plain/config/ompworld/one-piece-fakeplayers.properties")));
        plain.stop();
    }

    private static List<String> npcs(StandInGame game) {
        return game.server().m_6846_().m_11314_().stream().map(ServerPlayer::m_36316_).map(profile -> profile.getName())
                .filter(name -> !name.equals("Luffy")).sorted().toList();
    }
}
