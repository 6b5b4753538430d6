/*
 * Drives a StandInGame through text commands to check the unique fruit rules end to end. Each test
 * starts a fresh game in the JUnit temp directory, joins named players, sends chat-style commands
 * and asserts on the returned transcript. The tests then read each player's fruit back through
 * DevilFruitCapability. They cover eating and refusal, lives lost on death and the release on the
 * last one, admin commands fed with their own tab-completed ids, offline expiry, the settings that
 * switch rules off, water penalties, and box rolls that skip taken fruits.
 */
package br.com.zalrerix.ompworld.fruit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.init.ModFruits;

class FruitJobsTest {
    /**
     * The path must match the fruit name used in the eat and admin commands, because the tests
     * compare this id against the capability's Optional.
     */
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000. The leading 24L keeps this product and
     * later multiples such as 9 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    @TempDir
    Path dir;

    /**
     * Runs give, use and eat in that order and returns only the eat transcript, which carries the
     * broadcast and refusal messages the tests search for.
     */
    private static String eat(StandInGame game, String player, String fruit) {
        game.run("give " + player + " mineminenomi:" + fruit);
        game.run("use " + player + " mineminenomi:" + fruit);
        return game.run("eat " + player);
    }

    /**
     * Returns empty both when the player has no capability and when no fruit is set, so one
     * Optional.empty() check covers both cases.
     */
    private static Optional<ResourceLocation> fruitOf(StandInGame game, String player) {
        return DevilFruitCapability.get(game.player(player)).flatMap(IDevilFruit::getDevilFruit);
    }

    @Test
    void eatingDeathAndRespawnKeepOneFruitPerPlayerAndOneOwnerPerFruit() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy op");
        game.run("join Zoro");
        // The broadcast reaches Zoro's chat tagged with his name, and a new owner starts at 3/3
        // lives.
        assertTrue(eat(game, "Luffy", "gomu_gomu_no_mi").contains("[Zoro] [Fruits] Luffy ate Gomu Gomu no Mi. Lives: 3/3."));
        // A second fruit is refused while one is held, and the next assertion confirms Gomu is
        // still the fruit held.
        assertTrue(eat(game, "Luffy", "mera_mera_no_mi").contains("You already have Gomu Gomu no Mi. Remove your fruit before eating Mera Mera no Mi."));
        assertEquals(Optional.of(GOMU), fruitOf(game, "Luffy"));
        // Only one owner per fruit: Zoro is refused while Luffy owns Gomu, and Zoro's capability
        // stays empty.
        assertTrue(eat(game, "Zoro", "gomu_gomu_no_mi").contains("already has an active user: Luffy"));
        assertEquals(Optional.empty(), fruitOf(game, "Zoro"));
        // The listing uses the label vidas for lives.
        assertTrue(game.run("/fruit").contains("- Gomu Gomu no Mi -> Luffy | vidas: 3/3"));

        // Each death costs one life, 3 down to 2 here, and respawn gives the fruit back while
        // lives remain.
        assertTrue(game.run("die Luffy").contains("Luffy lost one life from Gomu Gomu no Mi. Remaining lives: 2/3."));
        assertTrue(game.run("respawn Luffy").contains("Your Gomu Gomu no Mi was restored. Remaining lives: 2/3."));
        assertEquals(Optional.of(GOMU), fruitOf(game, "Luffy"));
        game.run("die Luffy");
        game.run("respawn Luffy");
        // The third death takes the count from 3 to 0, so the fruit is released instead of
        // restored.
        assertTrue(game.run("die Luffy").contains("Gomu Gomu no Mi was released: Luffy died and lost the final life."));
        game.run("respawn Luffy");
        game.run("tick 100");
        assertEquals(Optional.empty(), fruitOf(game, "Luffy"));
        // After the release Gomu is free again, so Zoro can now eat it.
        assertTrue(eat(game, "Zoro", "gomu_gomu_no_mi").contains("Zoro ate Gomu Gomu no Mi"));
        game.stop();
    }

    @Test
    void adminCommandsAcceptTheSuggestedIdsAndChangeLivesOwnersAndLocks() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy op");
        game.run("join Zoro");
        // The chained calls yield the server's Brigadier dispatcher, which the test uses to
        // request completions the way an operator typing the command would.
        CommandDispatcher<CommandSourceStack> dispatcher = game.server().m_129892_().m_82094_();
        CommandSourceStack luffy = CommandSourceStack.forPlayer(game.player("Luffy"));
        // Asks for completions of the partial id gomu as Luffy. Each suggestion is then sent
        // through a real give, so every form the suggester offers must be accepted.
        List<String> suggested = dispatcher.getCompletionSuggestions(dispatcher.parse("fruit admin give Zoro gomu", luffy)).join()
                .getList().stream().map(Suggestion::getText).toList();
        assertTrue(suggested.contains("gomu_gomu_no_mi"), suggested.toString());
        for (String id : suggested) {
            // Every suggestion must resolve to Gomu and succeed. When there is more than one
            // suggestion, repeat gives to the same player must also succeed.
            assertTrue(game.run("as Luffy /fruit admin give Zoro " + id).contains("Admin gave Gomu Gomu no Mi to Zoro. Lives: 3/3."), id);
        }
        // The rejection shows the bare id with the mineminenomi namespace added, so bare ids
        // resolve under that namespace.
        assertTrue(game.run("/fruit admin give Zoro banana_no_mi").contains("Id nao e uma Akuma no Mi registrada: mineminenomi:banana_no_mi."));
        // Zoro joined without op, so the admin give must not go through for him.
        assertFalse(game.run("as Zoro /fruit admin give Zoro mera_mera_no_mi").contains("Admin gave"));

        assertTrue(game.run("/fruit admin give Luffy hie_hie_no_mi").contains("Admin gave Hie Hie no Mi to Luffy"));
        // Lives are set by fruit id, not by player. The reply names the current owner and the
        // 3-life maximum.
        assertTrue(game.run("/fruit admin life set hie_hie_no_mi 1").contains("Admin set lives for Hie Hie no Mi from Luffy to 1/3."));
        // The alias vida works like life, and 1 plus 3 is capped at 3/3.
        assertTrue(game.run("/fruit admin vida add hie_hie_no_mi 3").contains("to 3/3."));
        // A fruit that nobody owns has no lives to set.
        assertTrue(game.run("/fruit admin life set mera_mera_no_mi 2").contains("Fruta nao esta registrada em uso: mineminenomi:mera_mera_no_mi."));
        // Removing 3 from 3 reaches zero, which releases the fruit just as a final death does.
        assertTrue(game.run("/fruit admin life remove hie_hie_no_mi 3").contains("Hie Hie no Mi was released by an admin after its lives reached zero."));
        assertEquals(Optional.empty(), fruitOf(game, "Luffy"));

        // Luffy's fruit was just released, so taking by player finds nothing.
        assertTrue(game.run("/fruit admin take player Luffy").contains("Luffy nao tem fruta registrada ou ativa."));
        // tirar jogador works as an alias of take player.
        assertTrue(game.run("/fruit admin tirar jogador Zoro").contains("Admin removed Zoro's fruit."));
        assertEquals(Optional.empty(), fruitOf(game, "Zoro"));
        // The fruit given under the name nika is the one the next lines release as Gomu, so nika
        // resolves to the Gomu id.
        game.run("/fruit admin give Zoro nika");
        // With an empty last word, the first completion is used as the active fruit. This only
        // works because a single fruit is in use at this point.
        String active = dispatcher.getCompletionSuggestions(dispatcher.parse("fruit admin take fruit ", luffy)).join().getList().get(0).getText();
        assertTrue(game.run("/fruit admin take fruit " + active).contains("Gomu Gomu no Mi was released by an admin."));
        assertTrue(game.run("/fruit").contains("Nenhuma fruta esta registrada em uso."));

        // The host's own box opening (no mixin here) reserves the fruit in the player's inventory.
        game.run("give Luffy mineminenomi:fruit_box_key");
        game.run("give Luffy mineminenomi:golden_box");
        game.run("use Luffy mineminenomi:golden_box");
        // (?s) lets .* cross newlines, so the count header and the INVENTORY status may sit on
        // different lines.
        assertTrue(game.run("/fruit admin reservas").matches("(?s).*Reservas nativas \\(1\\).*status: INVENTORY.*"));
        game.run("/fruit admin give Zoro mera_mera_no_mi");
        // The reload counts one active fruit, Zoro's Mera, so the fruit reserved in the box is not
        // counted as active.
        assertTrue(game.run("/fruit admin reload").contains("Reload de frutas concluido: 1 ativas, 0 adicionadas"));
        game.stop();
    }

    @Test
    void offlineOwnersAreReleasedAfterSevenDaysAndNativeOwnersImported() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy");
        ServerLevel overworld = game.server().m_129783_();
        long now = System.currentTimeMillis();
        // The two records differ only in the last timestamp: 8 days back for Nami and 6 for Robin.
        // Only Nami's is past the 7-day limit.
        UniqueFruitData.get(overworld).record(new ResourceLocation("mineminenomi", "hie_hie_no_mi"), UUID.randomUUID(), "Nami", now - 9 * DAY, now - 8 * DAY);
        UniqueFruitData.get(overworld).record(new ResourceLocation("mineminenomi", "yami_yami_no_mi"), UUID.randomUUID(), "Robin", now - 9 * DAY, now - 6 * DAY);
        // This Gomu owner exists only in the OneFruitWorldData store, which the later listing
        // shows was imported.
        OneFruitWorldData.get().updateOneFruit(GOMU, UUID.randomUUID(), OneFruitEntry.Status.IN_USE, "eaten");
        // The cleanup's broadcast reaches Luffy, the only player online.
        String cleanup = game.run("tick 1200");
        assertTrue(cleanup.contains("[Luffy] [Fruits] Hie Hie no Mi was released: Nami was offline for 7 days."), cleanup);
        assertFalse(cleanup.contains("Robin"));
        String list = game.run("/fruit");
        // Two fruits remain in use, the imported Gomu and Robin's Yami, while Nami's Hie is gone.
        assertTrue(list.contains("Frutas em uso (2)") && list.contains("- Gomu Gomu no Mi ->") && list.contains("Yami Yami no Mi -> Robin"), list);
        game.stop();
    }

    @Test
    void withoutMineMineNoMiRulesAndFruitLivesTheFruitComesBackSilently() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        // With both rules off, the fruit comes back after death.
        game.run("/island settings mmnmrules false");
        game.run("/island settings fruitlives false");
        game.run("join Luffy");
        eat(game, "Luffy", "gomu_gomu_no_mi");
        game.run("die Luffy");
        game.run("respawn Luffy");
        assertEquals(Optional.of(GOMU), fruitOf(game, "Luffy"));
        // Turning fruitlives back on alone is enough for the next death to take the fruit away.
        game.run("/island settings fruitlives true");
        game.run("die Luffy");
        game.run("respawn Luffy");
        assertEquals(Optional.empty(), fruitOf(game, "Luffy"));
        game.stop();
    }

    @Test
    void fruitUsersInWaterAreSlowedAndLoseTheirEntryHealthOverTwentyFiveSeconds() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy op");
        game.run("join Zoro");
        game.run("tick 100");
        game.run("/fruit admin give Luffy gomu_gomu_no_mi");
        // Both players are moved to the same spot, but only Luffy holds a fruit, so any difference
        // between them comes from the fruit.
        game.run("tp Luffy 20000 62 -20000");
        game.run("tp Zoro 20000 62 -20000");
        game.run("tick 100");
        // After these 100 ticks Luffy's m_21223_ reads 16 within 0.001, while Zoro's stays at 20.
        assertEquals(16.0F, game.player("Luffy").m_21223_(), 1.0E-3F);
        assertTrue(game.player("Luffy").m_21023_(MobEffects.f_19597_));
        assertEquals(20.0F, game.player("Zoro").m_21223_());
        // 100 plus 420 ticks is 520, or 26 seconds at 20 ticks per second, a little past the 25
        // seconds in the test name.
        assertTrue(game.run("tick 420").contains("Luffy lost one life from Gomu Gomu no Mi. Remaining lives: 2/3."));
        game.stop();
    }

    @Test
    void fruitBoxRollSkipsTakenFruitsAndFallsBackAcrossTiers() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy");
        ServerLevel overworld = game.server().m_129783_();
        ResourceLocation mera = ModFruits.MERA_MERA_NO_MI.getId();
        // Every registered fruit except Mera is recorded as owned, so Mera is the only fruit left
        // free.
        ModFruits.ALL_FRUITS.stream().map(fruit -> fruit.getId()).filter(id -> !id.equals(mera))
                .forEach(id -> UniqueFruitData.get(overworld).record(id, UUID.randomUUID(), "Owner", System.currentTimeMillis()));
        // Whatever tier the argument 1 selects, the roll must fall back to Mera, the only free
        // fruit.
        assertEquals(ModFruits.MERA_MERA_NO_MI.get(), FruitBoxLootResolver.roll(overworld, game.player("Luffy"), 1).m_41720_());
        assertTrue(InfusionCompatibility.canInfuse(overworld, mera));
        // Marking Mera in use in the OneFruitWorldData store as well leaves no free fruit, so the
        // roll's result must pass m_41619_ and infusion is refused.
        OneFruitWorldData.get().updateOneFruit(mera, UUID.randomUUID(), OneFruitEntry.Status.IN_USE, "eaten");
        assertTrue(FruitBoxLootResolver.roll(overworld, game.player("Luffy"), 3).m_41619_());
        assertFalse(InfusionCompatibility.canInfuse(overworld, mera));
        game.stop();
    }
}
