/*
 * Checks the guard against hurt events that re-enter themselves. A listener that posts the same
 * hurt again once, for the same target and source, is cancelled only when the target is a Mine
 * Mine no Mi mob. A chain of hurts nested without end is cut at a fixed depth for any mob.
 */
package br.com.zalrerix.ompworld.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class CompatibilityJobsTest {
    @TempDir
    Path dir;

    @Test
    void damageThatReentersForTheSameTargetAndSourceIsCutOnlyForMineMineNoMiMobs() throws Exception {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy op");
        // Keeps the text after the last space of the spawn output, which the attack commands then
        // use to name the entity.
        String grunt = game.run("spawn mineminenomi:pirate_grunt 0 170 0").replaceAll(".* ", "");
        String stray = game.run("spawn minecraft:stray 2 170 0").replaceAll(".* ", "");
        // An ability that answers each hit with the same hit once, as Mine Mine no Mi code may.
        List<Boolean> reentries = new ArrayList<>();
        // The flag stops the listener from reacting to the event it posts itself, so each attack
        // yields exactly one repost.
        boolean[] inside = {false};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class, event -> {
            if (inside[0]) return;
            inside[0] = true;
            // Forge's post returns true when the event was cancelled, so each entry records
            // whether the repost was cut.
            reentries.add(MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(event.getEntity(), event.getSource(), event.getAmount())));
            inside[0] = false;
        });
        assertTrue(game.run("attack Luffy " + grunt + " 2").contains("health"));
        assertTrue(game.run("attack Luffy " + stray + " 2").contains("health"));
        // The grunt's repost was cancelled and the stray's was not, in the order the two attacks
        // were made.
        assertEquals(List.of(true, false), reentries);

        // Hurts that answer each other without end are cut once eight are nested, Mine Mine no Mi or not.
        int[] nested = {0};
        // Setting the flag makes the first listener return at once, so only the nesting listener
        // below posts events.
        inside[0] = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class, event -> {
            if (++nested[0] < 50) MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(event.getEntity(), event.getSource(), event.getAmount()));
        });
        game.run("attack Luffy " + stray + " 2");
        // The cap of 50 in the listener is never reached: the guard stops delivery when the
        // listener has run eight times.
        assertEquals(8, nested[0]);
        game.stop();
    }
}
