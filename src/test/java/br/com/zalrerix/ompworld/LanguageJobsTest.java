/*
 * Checks which language the /starter reply uses: Chopper's pt_br client gets Portuguese, Franky
 * joins with no language and gets English, and an entry for Pell in the preferences file overrides
 * Pell's pt_br client in both directions.
 */
package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class LanguageJobsTest {
    // OmpMessages reads this path relative to the working directory.
    private static final Path PREFERENCES = Path.of("config", "ompworld", "player-preferences.properties");
    private static final String PT = "ou /starter south enquanto ainda estiver na sua ilha inicial.";
    private static final String EN = "or /starter south while you are still on your starter island.";
    @TempDir
    Path dir;

    @Test
    void preferenceFileBeatsTheClientLanguageWhichBeatsPortuguese() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Chopper pt_br");
        game.run("join Pell pt_br");
        game.run("join Franky");
        // The key prefix the preferences file uses for Pell; the value after it is the language
        // tag.
        String pell = "players." + game.player("Pell").m_20148_() + ".language=";
        Files.createDirectories(PREFERENCES.getParent());
        try {
            Files.writeString(PREFERENCES, pell + "en_US\n");
            assertTrue(game.run("as Chopper /starter").contains(PT));
            assertTrue(game.run("as Pell /starter").contains(EN));
            assertTrue(game.run("as Franky /starter").contains(EN));
            // Rewriting the file mid-run must change Pell's next reply without a rejoin.
            Files.writeString(PREFERENCES, pell + "pt_BR\n");
            assertTrue(game.run("as Pell /starter").contains(PT));
        } finally {
            Files.deleteIfExists(PREFERENCES);
        }
        game.stop();
    }
}
