/*
 * Drives the world options screen through a scripted game. A world radius of 200000 typed into the
 * radius box is refused on Done. The screen then stays open and shows the same message that the
 * WorldOptions builder throws for that value. A radius of 96000 is accepted instead: Done returns
 * to the create-world screen, and the chunk generator it holds carries the new radius.
 */
package br.com.zalrerix.ompworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class OnePieceWorldOptionsScreenTest {
    @Test
    void doneRefusesOutOfBoundsValuesAndWritesValidOnesToTheGenerator(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir, null, true);
        try {
            Minecraft minecraft = game.client().minecraft();
            game.run("customize");
            // Widgets: 0 Done, 1 Cancel, 2 and 3 the page buttons, then one per option; 6 is worldRadius.
            game.run("type 6 200000");
            game.run("click 0");
            assertInstanceOf(OnePieceWorldOptionsScreen.class, minecraft.f_91080_);
            // The expected text comes from the builder's own exception, so the assertion follows
            // the validation's wording wherever that wording is kept.
            String refusal = assertThrows(IllegalArgumentException.class,
                    () -> WorldOptions.defaults().toBuilder().worldRadius(200_000).build()).getMessage();
            assertTrue(game.run("screen").contains(refusal));

            game.run("type 6 96000");
            game.run("click 0");
            CreateWorldScreen parent = assertInstanceOf(CreateWorldScreen.class, minecraft.f_91080_);
            // The cast expects the create-world screen's generator to be the One Piece one, which
            // the customize step selects.
            OnePieceChunkGenerator generator = (OnePieceChunkGenerator) parent.m_267748_().m_267573_().f_243796_().m_246737_();
            assertEquals(96_000, generator.worldOptions().worldRadius());
        } finally {
            // The game stops and the active options reset even when an assertion fails, so later
            // tests start from defaults.
            game.stop();
            WorldOptions.resetActive();
        }
    }
}
