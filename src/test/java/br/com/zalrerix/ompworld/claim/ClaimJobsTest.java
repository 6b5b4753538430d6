package br.com.zalrerix.ompworld.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class ClaimJobsTest {
    @TempDir
    Path dir;
    /**
     * Set by startOnShellsTown; run and has use it, so each test must call that first.
     */
    private StandInGame game;

    /**
     * Runs each line in order and joins the outputs with newlines, so one check can find text
     * printed by any of them.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.run(line)).append('\n');
        return out.toString();
    }

    /**
     * Asserts every part appears in the output, showing the whole output on failure.
     */
    private void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), out);
    }

    /** Zoro captains Straw Hats with Nami, Usopp captains Usopp Pirates, all on Shells Town (48208, -21578). */
    private void startOnShellsTown(String... players) throws IOException {
        game = StandInGame.start(dir, null, false);
        run("join Luffy op");
        for (String player : players) run("join " + player);
        // The three are placed a few blocks apart on the island; Nami joins Zoro's crew, while
        // Usopp founds a rival one.
        run("tick 100", "tp Zoro 48208 80 -21578", "tp Nami 48210 80 -21578", "tp Usopp 48230 80 -21578",
                "as Zoro /crew create Straw Hats", "as Zoro /crew add Nami", "as Usopp /crew create Usopp Pirates");
    }

    @Test
    void islandCommandsScoreConquestAndProtection() throws IOException {
        startOnShellsTown("Zoro", "Nami", "Usopp");
        has(run("as Zoro /island"), "Island: Shells Town | Theme: NORMAL | Claim: yes", "Owner: unclaimed");
        // Each spot scores once; the fourth new block takes the crew to 120 of the 100 needed.
        run("/island settings blockplacepoints 30", "place Zoro 48208 90 -21578 minecraft:stone", "place Zoro 48208 90 -21578 minecraft:stone",
                "place Zoro 48209 90 -21578 minecraft:stone", "place Nami 48210 90 -21578 minecraft:stone");
        // Stone at 48208 twice scores once, so 48208, 48209, 48210 and this chest are four new
        // spots: 4 × 30 = 120, past the 100 needed, and the conquest reaches Usopp as a broadcast.
        has(run("place Nami 48211 90 -21578 minecraft:chest"), "[Usopp] [Ilhas] Crew straw_hats conquered Shells Town with 120.00 points.");
        has(run("as Nami /island score"), "Your score on this island (Crew straw_hats): 120.00");
        has(run("as Usopp /island top shells_town"), "Top crews for Shells Town:", "1. Crew straw_hats - 120.00");
        has(run("as Nami /island summary"), "Your crew conquered Shells Town.");
        has(run("as Nami /island resumo"), "No recent activity on your islands.");

        // The owners' blocks are anchors: strangers may not build, break, open containers, blow up or set fire near them.
        has(run("place Usopp 48212 90 -21578 minecraft:stone"), "place canceled", "This area is protected by the dominant crew.");
        has(run("break Usopp 48208 90 -21578"), "break canceled");
        has(run("rightclick Usopp 48211 90 -21578"), "right click canceled");
        // A blast Usopp causes one block from the anchors destroys no blocks.
        has(run("explode 48209 90 -21577 2 Usopp"), "explosion destroyed 0 blocks");
        // Lava beside the anchors at 48212 turns to air, while lava far off at 48500 stays; both
        // outputs are joined so each message is found.
        has(run("flow 48212 91 -21578 minecraft:lava", "flow 48500 91 -21578 minecraft:lava"), "fluid made minecraft:air", "fluid made minecraft:lava");
        // Ability block edits (the NuWorld mixin's guard) and skill damage are refused near an anchor only.
        var level = game.server().m_129783_();
        // The same near and far spots as the lava check give the same split for ability block
        // edits.
        assertTrue(ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, new BlockPos(48212, 90, -21578)));
        assertFalse(ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, new BlockPos(48500, 90, -21578)));
        // A damage source typed as a mineminenomi skill; Forge's post returns true when a handler
        // cancels the event, so the attack on Nami is refused.
        DamageSource skill = new DamageSource(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mineminenomi", "gomu_pistol")),
                new DamageType("ability"), Set.of(), null, null);
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(game.player("Nami"), skill, 4.0F)));

        // Nami is in the owner crew but is not its captain, so she cannot manage trust.
        has(run("as Nami /island trust Usopp"), "Only the owner, owner crew captain, or operators can manage this island.");
        has(run("as Zoro /island trust Usopp", "place Usopp 48212 90 -21578 minecraft:stone"), "Trust added for Usopp.", "placed minecraft:stone");
        // The crew is given as Usopp_Pirates and reported as usopp_pirates, and the lower-case id
        // then removes it.
        has(run("as Zoro /island untrust Usopp", "as Zoro /island trustcrew Usopp_Pirates", "place Usopp 48213 90 -21578 minecraft:stone"),
                "Crew trust added for usopp_pirates.", "placed minecraft:stone");
        has(run("as Zoro /island untrustcrew usopp_pirates", "as Zoro /island flag bogus true"), "Invalid flag.");
        // With the build flag on, Usopp builds with neither personal nor crew trust, both having
        // been removed.
        has(run("as Zoro /island flag build true", "place Usopp 48214 90 -21578 minecraft:stone"), "placed minecraft:stone");
        // The first attack lands (Nami at 19.0); after pvp is turned off the same attack is
        // cancelled.
        has(run("attack Usopp Nami 1", "as Zoro /island flag pvp false", "attack Usopp Nami 1"), "Nami health 19.0", "attack on Nami canceled");
        // The regex keeps only the token after "spawned minecraft:drowned", which the grief
        // command takes as the mob.
        String drowned = run("spawn minecraft:drowned 48213 90 -21578").replaceAll("(?s).*spawned minecraft:drowned (\\S+).*", "$1");
        has(run("grief " + drowned, "as Zoro /island flag mob-griefing false", "grief " + drowned), "mob griefing allowed", "mob griefing denied");

        // The exit text is given with extra spaces and later shown as "Bye now", so spaces are
        // trimmed and collapsed.
        has(run("as Zoro /island message enter Welcome to <island>, land of <owner>", "as Zoro /island message exit   Bye   now"),
                "Entry message set.", "Exit message set.");
        has(run("as Zoro /island message clear bogus"), "Use enter, exit or all.");
        // Usopp goes off the island and back on: the banner and the entry text, with <island> and
        // <owner> filled in, both go to the action bar.
        has(run("tp Usopp 48208 80 -21000", "tick", "tp Usopp 48215 80 -21578", "tick"),
                "[Usopp] (action bar) Ilha: Shells Town | Tamanho: pequena | Dono: Tripulacao straw_hats",
                "[Usopp] (action bar) Welcome to Shells Town, land of Tripulacao straw_hats");
        has(run("tp Usopp 48208 80 -21000", "tick"), "[Usopp] (action bar) Bye now");
    }

    @Test
    void reviewAlertsSummaryDominionBonusAndAdminTools() throws IOException {
        startOnShellsTown("Zoro", "Usopp");
        has(run("/island admin addscore crew straw_hats 150 shells_town"), "[Zoro] [Ilhas] Crew straw_hats conquered Shells Town with 150.00 points.");
        // The conquest gives captain Zoro 5000 Doriki as the dominion bonus.
        assertEquals(5000.0, MineMineNoMiBridge.currentDoriki(game.player("Zoro")));
        // A rival nearing the 500 points a transfer needs alerts the owners once per stage.
        has(run("/island admin addscore usopp_pirates 360 shells_town"), "[Zoro] [Ilhas] Alert 70%: Tripulacao usopp_pirates is close to taking Shells Town (360/500 points).");
        assertFalse(run("/island admin addscore usopp_pirates 10 shells_town").contains("Alert"));

        // Kills score for the killer's crew: a monster once, a player once per 12 hours.
        String drowned = run("spawn minecraft:drowned 48231 80 -21578").replaceAll("(?s).*spawned minecraft:drowned (\\S+).*", "$1");
        // Zoro is killed twice within 12 hours, so only the first of those kills scores for
        // Usopp's crew.
        run("attack Usopp " + drowned + " 100", "attack Usopp Zoro 100", "respawn Zoro", "tp Zoro 48208 80 -21578", "attack Usopp Zoro 100", "respawn Zoro");
        has(run("as Usopp /island score"), "Your score on this island (Crew usopp_pirates): 475.00");
        // Death keeps only half of the Doriki, but never the dominion bonus.
        assertEquals(5000.0, MineMineNoMiBridge.currentDoriki(game.player("Zoro")));
        // 475 + 30 = 505, over the 500 a transfer needs, so the next review hands the island over.
        run("/island admin addscore usopp_pirates 30 shells_town");

        // The first scheduled maintenance reviews at once and hands the island to the rival; the
        // owner, offline, loses the bonus and reads the summary at login.
        has(run("leave Zoro", "tick 1200"), "[Usopp] [Ilhas] Crew usopp_pirates took Shells Town during island review.",
                "Island review complete: 0 conquests, 1 transfers, 1 changes, 1 tracked claims.");
        has(run("join Zoro"), "[Zoro] - Your crew lost Shells Town to Crew usopp_pirates.");
        // After the loss Zoro's Doriki is 0, so the 5000 was the bonus alone.
        assertEquals(0.0, MineMineNoMiBridge.currentDoriki(game.player("Zoro")));
        // With reviews every minute, the next 1200 ticks bring the loyalty notice.
        has(run("/island settings reviewminutes 1", "tick 1200"), "[Usopp] [Ilhas] Island loyalty review soon.");

        // A review run by hand right after the transfer finds nothing to conquer or transfer.
        has(run("/island admin review"), "Revisao executada: 0 conquistas, 0 transferencias");
        has(run("as Luffy /island admin transfer straw_hats shells_town", "as Zoro /island info shells_town"),
                "Island transferred to Crew straw_hats.", "[Zoro] Owner: Crew straw_hats");
        // A player who never joined can still be given points, and the total starts from 0.
        has(run("as Luffy /island admin addscore player Ghost 5 shells_town"), "Added 5.00 points for Player Ghost on Shells Town. Total: 5.00.");
        has(run("as Luffy /island admin clear shells_town", "as Zoro /island info shells_town"),
                "Claim and score cleared for Shells Town.", "[Zoro] Owner: unclaimed.");
        // Only the headings are pinned, since the counts follow the island catalog.
        has(run("as Luffy /island admin mapstats"), "Total islands: ", "EAST_BLUE: total ");
    }
}
