/*
 * Checks the Doriki and Haki gates on dimension travel from the gateway islands, with thresholds
 * tied to the Mine Mine no Mi limits read at run time. The player is teleported to each island's
 * center from the catalog, its stats are set directly through the capability, and each dim
 * command's output is checked for refusal or arrival. The fixed seed keeps the world the same
 * between runs.
 */
package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;

class DimensionGatewayJobsTest {
    @Test
    void withMineMineNoMiRulesTheNetherWantsHalfTheDorikiLimitAndTheEndAllOfItAndMaxHaki(@TempDir Path dir) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("level-seed", "42");
        StandInGame game = StandInGame.start(dir, settings, false);
        game.run("join Robin");
        game.run("tick 5");
        // This stats object is held and changed between commands, and each travel attempt sees its
        // current values.
        IEntityStats stats = EntityStatsCapability.get(game.player("Robin")).orElseThrow();
        double limit = MineMineNoMiBridge.baseDorikiLimit();
        IslandDefinition infernal = UniqueIslandCatalog.byId("nether_gateway").orElseThrow();
        IslandDefinition fim = UniqueIslandCatalog.byId("fim").orElseThrow();

        // At the gateway, short of the Doriki the travel is refused with the reason.
        game.run("tp Robin " + infernal.centerX() + " 80 " + infernal.centerZ());
        // One below half the limit is refused and exactly half passes, so the Nether threshold is
        // inclusive at limit / 2; the message text expects 50,000.
        stats.setDoriki(limit / 2 - 1);
        String refused = game.run("dim Robin nether");
        assertTrue(refused.contains("travel to nether canceled") && refused.contains("You need at least 50,000 Doriki to enter the Nether."), refused);
        stats.setDoriki(limit / 2);
        assertTrue(game.run("dim Robin nether").contains("Robin in minecraft:the_nether"));
        // Robin is sent back to the overworld so the End attempt starts from there.
        game.run("dim Robin overworld 0 80 0");

        // The End wants the whole limit and both Haki at the top rank: one missing refuses.
        game.run("tp Robin " + fim.centerX() + " 40 " + fim.centerZ());
        stats.setDoriki(limit);
        // Only Busoshoku is raised to the cap first, so the first End attempt fails on the missing
        // Kenbunshoku alone.
        stats.setHakiExp(HakiType.BUSOSHOKU, ServerConfig.getHakiExpLimit());
        assertTrue(game.run("dim Robin end").contains("The End requires 100,000 Doriki and max Busoshoku/Kenbunshoku."));
        stats.setHakiExp(HakiType.KENBUNSHOKU, ServerConfig.getHakiExpLimit());
        assertTrue(game.run("dim Robin end").contains("Robin in minecraft:the_end"));
        game.stop();
    }
}
