/*
 * Runs crew commands, the crew backup and reconciliation through a scripted game across a restart.
 * The factions file is deleted between runs, and the crew comes back from the backup. A member
 * then removed straight from the live factions data still scores for the crew, and is put back by
 * the periodic reconcile.
 */
package br.com.zalrerix.ompworld.crew;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData;

class CrewJobsTest {
    @TempDir
    Path dir;

    /**
     * Joins each command's output with a newline, so has can look for fragments across every
     * command in one call.
     */
    private static String run(StandInGame game, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.run(line)).append('\n');
        return out.toString();
    }

    /**
     * Passes the whole output as the failure message, so a missing fragment shows everything the
     * game printed.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), out);
    }

    @Test
    void crewCommandsBackupAndReconcileThroughTheGame() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        has(run(game, "join Zoro", "join Nami", "as Zoro /crew create Straw Hats", "as Zoro /crew add Nami", "as Nami /crew", "/crew list"),
                "Crew Straw Hats created; you are its captain.", "Nami joined the crew Straw Hats.",
                "[Nami] Crew Straw Hats - captain: Zoro - 2 members: Zoro, Nami", "Tripulacoes (1): Straw Hats (2)");
        game.stop();

        // Mine Mine no Mi loses its crews: the server start puts them back from the backup.
        Files.delete(dir.resolve("world/data/mineminenomi-factions.dat"));
        // A new game on the same directory reads the saved world, which now has no factions file,
        // while the crew backup remains.
        game = StandInGame.start(dir, null, false);
        has(run(game, "join Zoro", "join Nami", "as Nami /crew"), "[Nami] Crew Straw Hats - captain: Zoro - 2 members: Zoro, Nami");

        // A member missing from the live crew still scores for it through the backup, and the
        // reconcile every 1200 ticks puts them back.
        FactionsWorldData data = FactionsWorldData.get();
        // The removal goes straight through the factions data rather than through /crew, so the
        // backup still lists Nami as a member.
        data.removeCrewMember(game.server().m_129783_(), data.getCrewByName("Straw Hats"), game.player("Nami").m_20148_());
        // The second command shows the live crew down to one member, which confirms that the score
        // line came from the backup.
        has(run(game, "as Nami /island score shells_town", "as Zoro /crew"), "(Crew straw_hats): 0.00", "[Zoro] Crew Straw Hats - captain: Zoro - 1 members: Zoro");
        has(run(game, "tick 1200", "as Zoro /crew"), "[Zoro] Crew Straw Hats - captain: Zoro - 2 members: Zoro, Nami");
    }
}
