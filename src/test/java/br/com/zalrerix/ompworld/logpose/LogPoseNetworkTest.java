/*
 * Calls the Log Pose network handlers directly against a seeded world where Bob stands on his
 * starter island. One test checks that the snapshot codec passes its own validation and that using
 * the item opens the screen. Another checks that quest progress counts a place once and a reward
 * is paid once. A third checks that travel refuses until residence and discovery are met and can
 * then be cancelled. Refusals are read from the last action bar message and compared with the
 * localized text.
 */
package br.com.zalrerix.ompworld.logpose;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.client.LogPoseScreen;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

class LogPoseNetworkTest {
    private StandInGame game;

    @AfterEach
    void stop() {
        if (game != null) game.stop();
        WorldOptions.resetActive();
    }

    // The stand-in has no physics: the player is put on the island's surface and marked on the ground.
    private ServerPlayer landedPlayer(Path dir, String... setup) throws Exception {
        Properties seed = new Properties();
        seed.setProperty("level-seed", "42");
        game = StandInGame.start(dir, seed, true);
        for (String line : setup) game.run(line);
        game.run("join Bob");
        // The first-join teleport to the starter island waits for the island to load.
        game.run("tick 100");
        ServerPlayer bob = game.player("Bob");
        int x = bob.m_146903_();
        int z = bob.m_146907_();
        game.run("tp Bob " + x + " " + bob.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + " " + z);
        bob.m_6853_(true);
        game.run("tick 10");
        return bob;
    }

    @Test
    void snapshotCodecRoundTripsAndOpensTheScreen(@TempDir Path dir) throws Exception {
        // validateCodec runs before any game starts.
        assertDoesNotThrow(LogPoseSnapshot::validateCodec);
        landedPlayer(dir);
        game.run("use Bob");
        assertInstanceOf(LogPoseScreen.class, game.client().minecraft().f_91080_);
    }

    @Test
    void questProgressCountsEachPlaceOnceAndTheRewardIsPaidOnce(@TempDir Path dir) throws Exception {
        ServerPlayer bob = landedPlayer(dir);
        LogPoseQuestsData quests = LogPoseQuestsData.get(bob.m_284548_());
        IslandDefinition island = LogPoseLocator.currentIsland(bob).orElseThrow();
        LogPoseQuestsData.QuestView quest = quests.views(bob).get(0);
        // Finds the task whose translation key equals the first quest's label, so the progress
        // calls below land on that quest.
        LogPoseTask task = Arrays.stream(LogPoseTask.values())
                .filter(value -> value.translationKey().equals(quest.labelKey())).findFirst().orElseThrow();
        BlockPos place = bob.m_20183_();
        // Reporting the same place twice counts only once, so progress stays at 1.
        quests.progress(bob, island, task, 1, place);
        quests.progress(bob, island, task, 1, place);
        assertEquals(1, quests.views(bob).get(0).progress());
        // Passing the full target with a null place completes the quest, and the call returns the
        // island whose quest finished.
        assertEquals(List.of(island), quests.progress(bob, island, task, quest.target(), null));

        IEntityStats stats = EntityStatsCapability.get(bob).orElseThrow();
        double doriki = stats.getDoriki();
        // Claiming twice pays once: Doriki rises by a single reward, and one completion is
        // counted.
        LogPoseNetwork.claimQuest(quest.id());
        LogPoseNetwork.claimQuest(quest.id());
        assertEquals(doriki + quest.rewardDoriki(), stats.getDoriki());
        assertEquals(1, quests.completed(bob.m_20148_()));
        // A claim retried after its completion was lost, even after a death, pays nothing again; an
        // unwritten journal pays nothing.
        game.run("die Bob");
        game.run("respawn Bob");
        bob = game.player("Bob");
        stats = EntityStatsCapability.get(bob).orElseThrow();
        doriki = stats.getDoriki();
        // A rebuilt quest with the already-claimed id makes pay return true, but the Doriki is
        // unchanged, as the final assertion shows.
        assertTrue(LogPoseQuestRewards.pay(bob, new LogPoseQuest(quest.id(), 1, island.id(), task, 1, 50, 9, false), () -> true));
        LogPoseQuest unwritten = new LogPoseQuest("other", 2, island.id(), task, 1, 50, 9, false);
        // When the supplier returns false, pay returns false and rewardIntent stays unset.
        assertFalse(LogPoseQuestRewards.pay(bob, unwritten, () -> false));
        assertFalse(unwritten.rewardIntent);
        assertEquals(doriki, stats.getDoriki());
    }

    @Test
    void travelWaitsForItsRulesAndTheClientCancelsIt(@TempDir Path dir) throws Exception {
        ServerPlayer bob = landedPlayer(dir, "/island settings quests false");
        IslandDefinition source = LogPoseLocator.currentIsland(bob).orElseThrow();
        List<IslandDefinition> catalog = OnePieceGeography.allClaimIslands(bob.m_284548_().m_7328_());
        Set<String> every = catalog.stream().map(IslandDefinition::id).collect(Collectors.toSet());
        // The destination is the first nearby island from the full catalog, with every id allowed.
        String destination = LogPoseTravelPolicy.nearby(source, catalog, every).get(0).id();
        LogPoseData data = LogPoseData.get(bob.m_284548_());

        LogPoseNetwork.travel(destination);
        assertEquals(text("residence_incomplete"), bob.actionBar.get(bob.actionBar.size() - 1).getString());
        long required = LogPoseTravelPolicy.requiredResidenceTicks(source, WorldGameplaySettings.forLevel(bob.m_284548_()));
        // Adds 10-tick slices until at least the required residence is reached.
        for (long ticks = 0; ticks < required; ticks += 10) data.addResidenceTicks(bob.m_20148_(), source.id(), 10);
        LogPoseNetwork.travel(destination);
        // Residence is met but the destination was never visited, so travel is refused and nothing
        // is pending.
        assertEquals(text("destination_undiscovered"), bob.actionBar.get(bob.actionBar.size() - 1).getString());
        assertFalse(LogPoseTravelService.isPending(bob.m_20148_()));

        // Once the visit is recorded, travel becomes pending and stays so until cancelTravel.
        data.markPhysicalVisit(bob.m_20148_(), destination);
        LogPoseNetwork.travel(destination);
        assertTrue(LogPoseTravelService.isPending(bob.m_20148_()));
        LogPoseNetwork.cancelTravel();
        assertFalse(LogPoseTravelService.isPending(bob.m_20148_()));
        assertEquals(text("interrupted"), bob.actionBar.get(bob.actionBar.size() - 1).getString());
    }

    private static String text(String reason) {
        // Builds the translated text for logpose.message.<reason>, the form the action bar
        // messages are compared in.
        return Component.m_237115_("logpose.message." + reason).getString();
    }
}
