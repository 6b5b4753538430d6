package br.com.zalrerix.ompworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;

class SeaRouteJobsTest {
    @TempDir
    static Path dir;
    private static StandInGame game;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("level-seed", "42");
        game = StandInGame.start(dir, settings, false);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static ServerPlayer join(String name) {
        game.run("join " + name);
        game.run("tick 100");
        return game.player(name);
    }

    private static Entity spawn(String line) {
        String out = game.run("spawn " + line);
        return game.server().m_129783_().m_8791_(UUID.fromString(out.substring(out.lastIndexOf(' ') + 1)));
    }

    @Test
    void edgeWrapsOrClampsAndTheRedLineRepelsWithoutAdeptHaki() {
        ServerPlayer luffy = join("Luffy");
        // Past the east edge the player comes back in at the west edge; without wrapping, 20 blocks inside.
        game.run("tp Luffy 64005 80 0");
        assertTrue(game.run("tick").contains("You crossed the world boundary."));
        assertEquals(-63995.0, luffy.m_20185_());
        game.run("/island settings borderwrapping false");
        game.run("tp Luffy 64005 80 100");
        game.run("tick");
        assertEquals(63980.0, luffy.m_20185_());

        // On the high Red Line a player without Busoshoku Adept is thrown back; an item tossed there comes back.
        game.run("give Luffy minecraft:lead");
        game.run("use Luffy minecraft:lead");
        game.run("tp Luffy 1000 150 -30000");
        game.run("toss Luffy");
        assertTrue(game.run("tick 5").contains("A Red Line repele quem nao domina Busoshoku Haki Adept."));
        assertEquals(0.55, luffy.m_20184_().f_82480_, 1e-9);
        assertTrue(luffy.m_20184_().f_82479_ > 0.0);
        // The host sends a player's own client its motion only when the push marks it.
        assertTrue(luffy.f_19864_);
        game.run("tick 40");
        assertTrue(game.run("use Luffy minecraft:lead").startsWith("used"));
        EntityStatsCapability.get(luffy).orElseThrow().setHakiExp(HakiType.BUSOSHOKU, ServerConfig.getHakiExpLimit() / 2.0F);
        luffy.m_20334_(0, 0, 0);
        assertFalse(game.run("tick 85").contains("Red Line"));
        assertEquals(0.0, luffy.m_20184_().f_82480_);
    }

    @Test
    void calmBeltHurtsSwimmersAndBreaksBoatsNotFullyCoatedWithKairoseki() {
        ServerPlayer nami = join("Nami");
        // Swimmers take 3 damage a second east of the Reverse Mountain, 6 west of it.
        game.run("tp Nami 20000 62 5000");
        assertTrue(game.run("tick 20").contains("You entered the Calm Belt."));
        assertEquals(17.0F, nami.m_21223_());
        assertTrue(nami.m_21023_(MobEffects.f_19597_));
        game.run("tp Nami -20000 62 5000");
        game.run("tick 20");
        assertEquals(11.0F, nami.m_21223_());

        // A common boat breaks after 60 ticks, dropping its rider.
        game.run("tp Nami 20000 70 5000");
        Entity common = spawn("minecraft:boat 20000 63 5000");
        assertTrue(game.run("interact Nami " + common.m_20148_()).contains("Nami boarded the boat"));
        assertTrue(game.run("tick 59").contains("Common boats cannot cross the Calm Belt. Kairoseki coating required."));
        assertFalse(common.m_213877_());
        game.run("tick");
        assertTrue(common.m_213877_());
        assertNull(nami.m_20202_());

        // Dense kairoseki coats a boat up to 5 and only what fits is used; a fully coated boat crosses.
        Entity coated = spawn("minecraft:boat 20000 63 5000");
        game.run("interact Nami " + coated.m_20148_());
        game.run("give Nami mineminenomi:dense_kairoseki 3");
        game.run("use Nami mineminenomi:dense_kairoseki");
        String first = game.run("interact Nami " + coated.m_20148_());
        assertTrue(first.contains("interaction canceled (SUCCESS)") && first.contains("Kairoseki coating: 3/5"), first);
        game.run("give Nami mineminenomi:dense_kairoseki 4");
        game.run("use Nami mineminenomi:dense_kairoseki");
        assertTrue(game.run("interact Nami " + coated.m_20148_()).contains("Kairoseki coating: 5/5"));
        assertEquals(2, nami.m_21205_().m_41613_());
        assertTrue(game.run("interact Nami " + coated.m_20148_()).contains("Kairoseki coating: 5/5"));
        assertEquals(2, nami.m_21205_().m_41613_());
        game.run("tick 80");
        assertFalse(coated.m_213877_());
        assertSame(coated, nami.m_20202_());
    }

    @Test
    void reverseMountainLiftsBoatsAndStreamsCarryToFishmanIslandAndSkypiea() {
        ServerPlayer zoro = join("Zoro");
        // A boat below the channel's water level (87 here) is lifted; one above it is not.
        game.run("tp Zoro 1200 80 0");
        Entity low = spawn("minecraft:boat 1200 80 0");
        game.run("interact Zoro " + low.m_20148_());
        game.run("tick");
        assertEquals(0.24, low.m_20184_().f_82480_, 1e-9);
        Entity high = spawn("minecraft:boat 1200 90 0");
        game.run("interact Zoro " + high.m_20148_());
        game.run("tick");
        assertEquals(0.0, high.m_20184_().f_82480_);
        zoro.m_8127_();

        // The route pushes toward the Red Line, its end leads down to the island, and the hot stream back up.
        game.run("tp Zoro 61700 60 0");
        game.run("tick");
        assertTrue(zoro.m_20184_().f_82479_ > 0.05);
        game.run("tp Zoro 62090 60 0");
        assertTrue(game.run("tick").contains("Corrente submarina: Ilha dos Homens-Peixe."));
        assertEquals(new BlockPos(-63100, -47, 0), zoro.m_20183_());
        game.run("tick 80");
        game.run("tp Zoro -63084 -30 0");
        game.run("tick");
        assertTrue(zoro.m_20184_().f_82480_ >= 0.31);
        // Falling at the top of the stream goes back down instead of out.
        game.run("tp Zoro -63084 -17 0");
        zoro.m_20334_(0, -0.5, 0);
        game.run("tick");
        assertEquals(-17.0, zoro.m_20186_());
        zoro.m_20334_(0, 0, 0);
        assertTrue(game.run("tick").contains("Hot stream: retorno ao oceano."));
        assertEquals(new BlockPos(-62052, 64, 0), zoro.m_20183_());
        assertSame(Blocks.f_50705_, game.server().m_129783_().m_8055_(new BlockPos(-62052, 63, 0)).m_60734_());

        // The Knock Up Stream lifts, and at the sky layer lands on Skypiea, then rests for 120 ticks.
        game.run("tp Zoro 27508 70 -1750");
        game.run("tick");
        assertTrue(zoro.m_20184_().f_82480_ >= 1.0 && zoro.m_21023_(MobEffects.f_19593_));
        game.run("tp Zoro 27508 150 -1750");
        assertTrue(game.run("tick").contains("Knock Up Stream: Skypiea."));
        assertEquals(new BlockPos(28328, 151, -1750), zoro.m_20183_());
        game.run("tp Zoro 27508 150 -1750");
        game.run("tick");
        assertEquals(27508.0, zoro.m_20185_());
    }
}
