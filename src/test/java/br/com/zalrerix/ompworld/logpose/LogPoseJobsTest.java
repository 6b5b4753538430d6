/*
 * Plays the Log Pose item through a seeded world with a client attached. Bob joins and is placed
 * on his starter island. The tests then drive screens with key codes and labelled widget clicks,
 * and assert on chat, action bar, hover text and saved data. The same seed 4242 is used to start
 * the game and to build the island catalog, so catalog lookups match the generated world.
 * AfterEach stops the game and resets the active WorldOptions between tests.
 */
package br.com.zalrerix.ompworld.logpose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.client.LogPoseScreen;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class LogPoseJobsTest {
    private StandInGame game;

    @AfterEach
    void stop() {
        // game stays null if start threw, and the guard lets the options reset still run in that
        // case.
        if (game != null) game.stop();
        WorldOptions.resetActive();
    }

    // Bob joins the fixed-seed world and waits for his starter island, then is put on its ground.
    private ServerPlayer join(Path dir, String... setup) throws Exception {
        // Seed 4242 must match the one island() passes to allClaimIslands.
        Properties properties = new Properties();
        properties.setProperty("level-seed", "4242");
        game = StandInGame.start(dir, properties, true);
        for (String line : setup) game.run(line);
        game.run("join Bob");
        game.run("tick 100");
        return game.player("Bob");
    }

    /**
     * Teleports Bob onto the surface at his own x and z after the join.
     */
    private ServerPlayer land(Path dir, String... setup) throws Exception {
        ServerPlayer bob = join(dir, setup);
        tp(bob.m_146903_(), bob.m_146907_());
        return bob;
    }

    private static IslandDefinition island(String id) {
        // orElseThrow fails the test if the id is absent from this seed's catalog.
        return OnePieceGeography.allClaimIslands(4242L).stream().filter(island -> island.id().equals(id)).findFirst().orElseThrow();
    }

    private String tp(int x, int z) {
        // The y comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so the target is the top solid
        // block and not a tree canopy.
        return game.run("tp Bob " + x + " " + game.server().m_129783_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + " " + z);
    }

    private String click(String label) {
        for (String line : game.run("screen").split("\n")) {
            // Screen lines look like "[3] Label": group 1 is the index the click command takes,
            // and group 2 is the text searched for the label.
            Matcher widget = Pattern.compile("\\s*\\[(\\d+)] (.*)").matcher(line);
            // The first matching widget wins. The click transcript and the transcript of five
            // following ticks are returned joined.
            if (widget.matches() && widget.group(2).contains(label)) return game.run("click " + widget.group(1)) + game.run("tick 5");
        }
        // The failure message includes the current screen, so a missing label can be diagnosed.
        throw new AssertionError("no widget " + label + " in\n" + game.run("screen"));
    }

    private int logPoses(ServerPlayer player) {
        int count = 0;
        // Adds up stack counts over every slot, so a single stack of 2 counts as 2.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (LogPoseInventory.isLogPose(player.m_150109_().m_8020_(i))) count += player.m_150109_().m_8020_(i).m_41613_();
        return count;
    }

    @Test
    void theBoundLogPoseStaysAndTheLandingIsAnnounced(@TempDir Path dir) throws Exception {
        ServerPlayer bob = land(dir);
        // Opening the Log Pose on landing records the visit before the tick sample does.
        assertTrue(game.run("use Bob ompworld:log_pose").contains("Log Pose registered Ilha Alvorada."));
        game.run("key 256");
        assertEquals(1, logPoses(bob));
        // Tossing is canceled, and the reason is shown on the action bar.
        assertTrue(game.run("toss Bob").contains("toss canceled\n[Bob] (action bar) The Log Pose is bound to your journey."));
        // The third space-separated word of the spawn reply is the entity id that interact takes.
        String frame = game.run("spawn minecraft:item_frame " + bob.m_146903_() + " " + bob.m_146904_() + " " + bob.m_146907_()).split(" ")[2];
        // Putting the Log Pose into a frame fails as well.
        assertTrue(game.run("interact Bob " + frame).contains("canceled (FAIL)"));
        bob.f_36095_.m_142503_(bob.m_150109_().m_8016_(bob.m_150109_().f_35977_));
        game.run("close Bob");
        assertEquals(1, logPoses(bob));
        assertTrue(game.run("hover").contains("Bound to your journey\n  Use to open the chart"));

        // With keepinventory off the death drops items, yet the respawned Bob still holds exactly
        // one Log Pose.
        game.run("/island settings keepinventory false");
        assertTrue(game.run("die Bob").contains("dropped"));
        game.run("respawn Bob");
        assertEquals(1, logPoses(game.player("Bob")));
    }

    @Test
    void questsAreTrackedCollectedAndTheRewardSavedWithThePlayer(@TempDir Path dir) throws Exception {
        ServerPlayer bob = land(dir);
        game.run("tick 20");
        game.run("as Bob /island map");
        // /island map opens a LogPoseScreen on the client.
        assertInstanceOf(LogPoseScreen.class, game.client().minecraft().f_91080_);
        game.run("key 50");
        click("Ilha Sereia");
        assertTrue(game.run("screen").contains("Destination: Ilha Sereia"));
        assertTrue(game.run("hover").contains("Destination: Ilha Sereia"));

        game.run("key 51");
        String board = game.run("screen");
        // Captures the Doriki and Belly amounts of the Break blocks quest. [\s\S]*? spans lines
        // lazily, so the first Reward after that label is the one taken.
        Matcher reward = Pattern.compile("Break blocks[\\s\\S]*?Reward: (\\d+) Doriki, (\\d+) Belly").matcher(board);
        assertTrue(reward.find(), board);
        // Board buttons carry their entry index, so this tracks the second entry.
        click("entry 1: Button[Track");
        game.run("key 256");
        game.run("tick 20");
        // The tracked survey quest guides the HUD and turns the needle to its point, away from the destination.
        String hud = game.run("screen");
        assertTrue(hud.contains("Survey point #1: 148 blocks E"), hud);
        assertTrue(game.run("hover").endsWith("model ompworld:item/log_pose_02"));

        String broke = "";
        // Breaks six blocks at y minus 1, at x minus 1 through x minus 6. Only the last reply is
        // kept, and it must report the completion.
        for (int i = 1; i <= 6; i++) broke = game.run("break Bob " + (bob.m_146903_() - i) + " " + (bob.m_146904_() - 1) + " " + bob.m_146907_());
        assertTrue(broke.endsWith("Quest complete! Collect your reward in the Log Pose."), broke);
        game.run("use Bob ompworld:log_pose");
        game.run("key 51");
        click("entry 0: Button[Collect");
        assertTrue(game.run("screen").contains("Quests done: 1/3"));
        // The game is stopped first so the player file read straight from disk below is up to
        // date.
        game.stop();
        CompoundTag saved = NbtIo.m_128937_(game.server().m_6846_().playerDataFile(bob.m_20148_()).toFile());
        CompoundTag stats = saved.m_128469_("ForgeCaps").m_128469_("mineminenomi:entity_stats");
        // The saved stats must equal the rewards parsed from the board.
        assertEquals(Double.parseDouble(reward.group(1)), stats.m_128459_("doriki"));
        assertEquals(Long.parseLong(reward.group(2)), stats.m_128454_("belly"));
    }

    @Test
    void travelFromTheTravelTabHoldsStillThenArrivesAndRecharges(@TempDir Path dir) throws Exception {
        ServerPlayer bob = land(dir, "/island settings quests false");
        IslandDefinition home = LogPoseLocator.currentIsland(bob).orElseThrow();
        IslandDefinition sereia = island("sereia");
        // Going to Sereia and back records the visit that travel later needs for the destination.
        tp(sereia.centerX(), sereia.centerZ());
        game.run("tick 20");
        tp(home.centerX(), home.centerZ());
        game.run("tick 20");
        // Fifteen minutes on the island, without ticking them all.
        for (long t = LogPoseTravelPolicy.requiredResidenceTicks(home, WorldGameplaySettings.forLevel(bob.m_284548_())); t > 0; t -= 10) {
            LogPoseData.get(bob.m_284548_()).addResidenceTicks(bob.m_20148_(), home.id(), 10);
        }
        game.run("use Bob ompworld:log_pose");
        game.run("key 52");

        // The click plus five ticks returns the 5-second hold prompt.
        assertTrue(click("Ilha Sereia").contains("Hold still: leaving in 5 s."));
        // Any damage cancels a pending travel.
        assertTrue(game.run("attack Bob Bob 1").contains("Travel cancelled: you took damage."));
        // The open screen refreshes every 20 ticks.
        game.run("tick 20");
        click("Ilha Sereia");
        assertTrue(click("Cancel").contains("Travel interrupted."));
        click("Ilha Sereia");
        // Five seconds of channel, then the landing is searched while the chunks load.
        assertTrue(game.run("tick 300").contains("Arrived at Ilha Sereia."));
        // A travel right after arriving is refused while the Log Pose recharges.
        assertTrue(game.run("as Bob /island tp " + home.id()).contains("The Log Pose is recharging"));
    }

    @Test
    void legacyPartialProgressComesBackAsABoardQuest(@TempDir Path dir) throws Exception {
        ServerPlayer bob = join(dir);
        // An old save: the mission progress from before the quest board.
        LogPoseData.get(bob.m_284548_()).addProgress(bob, island("starter_east_blue"), LogPoseTask.BREAK, 2);
        // Landing plus 20 ticks is when the old progress is expected to show up on the board.
        tp(bob.m_146903_(), bob.m_146907_());
        game.run("tick 20");
        LogPoseQuestsData.QuestView legacy = LogPoseQuestsData.get(bob.m_284548_()).views(bob).stream()
                .filter(LogPoseQuestsData.QuestView::legacy).findFirst().orElseThrow();
        // The two broken blocks carry over, with the target of the old BREAK task.
        assertEquals(2, legacy.progress());
        assertEquals(LogPoseTask.BREAK.target(), legacy.target());
    }
}
