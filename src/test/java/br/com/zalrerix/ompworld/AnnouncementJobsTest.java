package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class AnnouncementJobsTest {
    // Both files are written relative to the working directory.
    private static final Path QUEUE = Path.of("config", "ompworld", "discord-announcements.queue");
    private static final Path EXPORT = Path.of("config", "ompworld", "claim-title-stats.properties");
    @TempDir
    Path dir;

    @Test
    void announcementsAreQueuedAndClaimTitlesExported() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Kaya");
        game.run("tick 30");
        // A plain line for a fruit broadcast, an encoded embed for a review.
        int queued = Files.exists(QUEUE) ? Files.readString(QUEUE).length() : 0;
        game.run("/fruit admin dar Kaya mera_mera_no_mi");
        game.run("/island admin review");
        // The review embed carries its title as unpadded URL-safe Base64 of the UTF-8 text, so the
        // expected field is built the same way.
        String title = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "[Ilhas] Analise iniciada | Island review started".getBytes(StandardCharsets.UTF_8));
        // Skipping the first queued characters leaves only what the two admin commands appended.
        String queue = Files.readString(QUEUE).substring(queued);
        assertTrue(queue.contains("[Frutas] Admin colocou a Mera Mera no Mi em Kaya. Vidas: 3/3.\n"));
        // Only the type tag, the number field and the title are pinned; the trailing bar leaves
        // the fields after the title free.
        assertTrue(queue.contains("EMBED|3447003|" + title + "|"));

        // Owned claims and fruit locks are exported every minute.
        game.run("/island admin transfer player Kaya dressrosa");
        game.run("/island admin transfer player Kaya alabasta");
        // The starter island is refused, so Kaya ends up owning exactly the two islands counted
        // below.
        assertTrue(game.run("/island admin transfer player Kaya starter_east_blue").contains("Esta ilha nao pode receber dono."));
        Files.deleteIfExists(EXPORT);
        game.run("tick 1200");
        Properties export = new Properties();
        try (Reader reader = Files.newBufferedReader(EXPORT)) {
            export.load(reader);
        }
        String kaya = "players." + game.player("Kaya").m_20148_() + ".";
        // Both counts are 2, so dressrosa and alabasta each count as special; the whole export is
        // printed on failure.
        assertTrue(export.getProperty(kaya + "islandCount").equals("2") && export.getProperty(kaya + "specialCount").equals("2"), export.toString());
        assertTrue(export.getProperty(kaya + "fruitId").equals("mineminenomi:mera_mera_no_mi"), export.toString());
        game.stop();
    }
}
