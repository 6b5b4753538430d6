package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class OmpWorldStartTest {
    @TempDir
    Path dir;

    @Test
    void startLandsAPlayerAnswersCommandsAndKeepsASettingAcrossARestart() throws IOException {
        // The server-start checks (catalog, Log Pose routes, packet codec) throw and stop the start when they fail.
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy op");
        String info = game.run("as Luffy /island info");
        assertTrue(info.contains("Theme: STARTER"), info);
        assertTrue(game.run("as Luffy /crew create Mugiwara").contains("Mugiwara"));
        assertTrue(game.run("/island settings reviewminutes 30").contains("reviewminutes = 30"));
        game.stop();
        assertTrue(StandInGame.start(dir, null, false).run("/island settings").contains("reviewminutes = 30"));

        // The island pack is not shipped, so the legacy world is made without it.
        var options = WorldOptions.legacyDefaults().toJson();
        options.addProperty("importedIslands", false);
        Properties legacy = new Properties();
        legacy.setProperty("generator-settings", options.toString());
        assertTrue(StandInGame.start(dir.resolve("legacy"), legacy, false).run("join Zoro").contains("Zoro"));
    }
}
