package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class WorldRulesJobsTest {
    @TempDir
    Path dir;

    /**
     * Wraps world-option JSON as the generator-settings server property, the key the start reads
     * options from.
     */
    private static Properties options(String json) {
        Properties properties = new Properties();
        properties.setProperty("generator-settings", json);
        return properties;
    }

    /**
     * Appends every slot's item text followed by ';' so item ids can be searched by substring.
     */
    private static String inventory(StandInGame game, String name) {
        Inventory inventory = game.player(name).m_150109_();
        StringBuilder items = new StringBuilder();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) items.append(inventory.m_8020_(slot)).append(';');
        return items.toString();
    }

    @Test
    void creationOptionsSettingsInventoryPolicyAndTheNewWorldBand() throws IOException {
        // The options typed at creation make the world, its spawn and its rules.
        StandInGame custom = StandInGame.start(dir.resolve("custom"),
                options("{\"worldRadius\": 100000, \"worldHalfHeight\": 50000, \"keepInventoryMode\": \"false\", \"claimMode\": false}"), false);
        assertTrue(custom.run("join Usopp").contains("at 88576.5"));
        String settings = custom.run("/island settings");
        assertTrue(settings.contains("claims = false") && settings.contains("keepinventory = false"), settings);
        // keepInventoryMode "false" also turns the checked game rule off in the overworld.
        assertFalse(custom.server().m_129783_().m_46469_().m_46207_(GameRules.f_46133_));
        assertTrue(Files.exists(dir.resolve("custom/defaultconfigs/mineminenomi-server.toml")));
        custom.stop();
        // 64008 / 16 = 4000.5, not a whole number, so the start throws and its message names the
        // rule.
        assertTrue(assertThrows(RuntimeException.class, () -> StandInGame.start(dir.resolve("bad"), options("{\"worldRadius\": 64008}"), false))
                .getMessage().contains("multiples of 16"));

        StandInGame game = StandInGame.start(dir.resolve("world"), null, false);
        ServerLevel overworld = game.server().m_129783_();
        // Refused values change nothing; a hidden command follows a rule change.
        assertTrue(game.run("/island settings keepinventory maybe").contains("Expected true, false or one_piece"));
        // The query on the next line shows the refused 50 left the setting at its value of 15.
        assertTrue(game.run("/island settings fasttravelblueminutes 50").contains("fastTravelParadiseMinutes must be between 50.0 and 60.0"));
        assertTrue(game.run("/island settings fasttravelblueminutes").contains("fasttravelblueminutes = 15"));
        game.run("join Sanji");
        game.run("/island settings publicislandteleport false");
        // With public teleport off, the non-op's /island tp fails to parse, as the <--[HERE]
        // marker of a command syntax error shows.
        assertTrue(game.run("as Sanji /island tp dressrosa").contains("<--[HERE]"));

        // A manual game-rule change is undone within a minute.
        overworld.m_46469_().m_46170_(GameRules.f_46133_).m_46246_(false, game.server());
        // 1200 ticks is one minute at 20 ticks a second.
        game.run("tick 1200");
        assertTrue(overworld.m_46469_().m_46207_(GameRules.f_46133_));

        // In the New World band under one_piece the inventory drops, the Log Pose stays.
        game.run("join Nami op");
        game.run("tick 30");
        // Nami joins as op, so her /island tp passes although public teleport is still off.
        game.run("as Nami /island tp dressrosa");
        assertTrue(game.run("tick 60").contains("[Nami] WARNING: You entered the New World. You will drop your inventory on death."));
        game.run("give Nami minecraft:apple 3");
        game.run("die Nami");
        assertFalse(inventory(game, "Nami").contains("apple"));
        // The Log Pose survives the same death that drops the apples.
        assertTrue(inventory(game, "Nami").contains("log_pose"));
        game.run("respawn Nami");
        assertTrue(game.run("tick 60").contains("[Nami] You left the New World band. Keep Inventory is enabled."));
        // With keep-inventory "true" the band keeps the inventory too.
        game.run("/island settings keepinventory true");
        game.run("as Nami /island tp dressrosa");
        game.run("tick 60");
        game.run("give Nami minecraft:apple 3");
        game.run("die Nami");
        assertTrue(inventory(game, "Nami").contains("apple"));
        game.stop();
    }
}
