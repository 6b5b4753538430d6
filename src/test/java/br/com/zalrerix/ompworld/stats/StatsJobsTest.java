/*
 * Checks that stat gains are multiplied by the sea the player stands in, and that maximum health
 * follows doriki. Gains go through game commands at three positions; then the stats capability is
 * changed directly to test the health bonus and the clamp on current health.
 */
package br.com.zalrerix.ompworld.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

class StatsJobsTest {
    @TempDir
    Path dir;

    @Test
    void gainsAreMultipliedBySeaAndMaxHealthFollowsDoriki() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy");
        game.run("tick 100");
        game.run("tp Luffy 20000 64 -20000");
        // At this position 100 doriki adds exactly 100, a multiplier of 1.
        assertTrue(game.run("gain Luffy doriki 100").contains("Luffy doriki 100.0"));
        game.run("tp Luffy 12000 64 0");
        // At x 12 000 the same 100 adds 150 (100 to 250), a factor of 1.5 that also turns 10
        // kenbunshoku into 15.
        assertTrue(game.run("gain Luffy doriki 100").contains("Luffy doriki 250.0"));
        assertTrue(game.run("gain Luffy kenbunshoku 10").contains("Luffy kenbunshoku 15.0"));
        game.run("tp Luffy -12000 64 0");
        // At x -12 000 the 100 adds 175 (250 to 425), a factor of 1.75 that matches 10 busoshoku
        // becoming 17.5.
        assertTrue(game.run("gain Luffy doriki 100").contains("Luffy doriki 425.0"));
        assertTrue(game.run("gain Luffy busoshoku 10").contains("Luffy busoshoku 17.5"));
        ServerPlayer luffy = game.player("Luffy");
        IEntityStats stats = EntityStatsCapability.get(luffy).orElseThrow();
        // A COMMAND-sourced change adds exactly 100 (425 to 525), so no sea multiplier applies to
        // it.
        stats.alterDoriki(100, StatChangeSource.COMMAND);
        assertEquals(525.0, stats.getDoriki());

        // Native mode (the default): Mine Mine no Mi's health bonus, current health kept within the maximum.
        stats.alterDoriki(4475, StatChangeSource.COMMAND);
        // At 5 000 doriki the maximum is 60. Then 5 000 is taken away, leaving 0 doriki and a
        // maximum of 20, and the current health of 60 is cut down to 20.
        assertEquals(60.0F, luffy.m_21233_(), 1.0E-3F);
        luffy.m_21153_(60.0F);
        stats.alterDoriki(-5000, StatChangeSource.COMMAND);
        assertEquals(20.0F, luffy.m_21233_(), 1.0E-3F);
        assertEquals(20.0F, luffy.m_21223_(), 1.0E-3F);
        game.stop();
    }
}
