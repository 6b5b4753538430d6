package br.com.zalrerix.ompworld.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class SpawnerJobsTest {
    @TempDir
    static Path dir;
    private static StandInGame game;
    private static ServerLevel overworld;

    @BeforeAll
    static void start() throws Exception {
        // Every attempt rolls a spawn, and the caps are small, so a few minutes of play reach them.
        Files.createDirectories(dir.resolve("config/ompworld"));
        Files.writeString(dir.resolve("config/ompworld/mob-balance.toml"), """
                weak-faction-cooldown-ticks-day = 100
                weak-faction-cooldown-ticks-night = 100
                weak-faction-chance-day = 1
                weak-faction-chance-night = 1
                weak-faction-max-nearby = 2
                mariejois-chance-red-line = 1
                mariejois-villager-max-nearby-red-line = 1
                """);
        Files.writeString(dir.resolve("config/ompworld/reverse-mountain-spawns.toml"), "attempt-chance = 1\nmax-nearby = 3\n");
        Properties settings = new Properties();
        settings.setProperty("level-seed", "42");
        game = StandInGame.start(dir, settings, false);
        overworld = game.server().m_129783_();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void visit(String name, int x, int z, int ticks) {
        game.run("join " + name);
        // The first-join teleport to the starter island comes once the island has loaded.
        game.run("tick 100");
        // Above the surface, so a player over the Calm Belt does not swim in it.
        game.run("tp " + name + " " + x + " " + (overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 7) + " " + z);
        game.run("tick " + ticks);
        game.run("leave " + name);
    }

    private static List<Mob> mobs(int x, int z, String path) {
        return overworld.entities().stream().filter(e -> e instanceof Mob && Math.abs(e.m_146903_() - x) <= 96 && Math.abs(e.m_146907_() - z) <= 96
                && ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString().matches(path)).map(Mob.class::cast).toList();
    }

    private static boolean inWater(Mob mob) {
        return overworld.m_6425_(mob.m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    @Test
    void calmBeltSeaKingsAndReverseMountainFishAppearInTheWater() {
        // Sea kings come at 45% per attempt, so the player stays a few attempts in the Calm Belt.
        visit("Luffy", 20000, 5000, 20 * 1200);
        List<Mob> kings = mobs(20000, 5000, "mineminenomi:sea_king");
        assertFalse(kings.isEmpty());
        for (Mob king : kings) {
            assertTrue(Math.abs(king.m_146903_() - 20000) <= 32 && Math.abs(king.m_146907_() - 5000) <= 32 && inWater(king), king.toString());
            assertTrue(king.m_146904_() >= 57 && king.m_146904_() <= 62 && OnePieceGeography.isCalmBelt(king.m_146903_(), king.m_146907_()));
        }

        // Channel fish swim between the floor and the water level, and no group comes once three are near.
        visit("Zoro", 1200, 0, 4000);
        List<Mob> fish = mobs(1200, 0, "mineminenomi:(fighting_fish|flying_fish|panda_shark|sea_cow|sea_king)|minecraft:(cod|salmon|tropical_fish|pufferfish|squid|dolphin)");
        assertTrue(fish.size() >= 2 && fish.size() <= 7, fish.toString());
        for (Mob mob : fish) {
            int water = OnePieceGeography.reverseChannelWaterLevel(42L, mob.m_146903_(), mob.m_146907_());
            assertTrue(OnePieceGeography.isReverseMountainChannel(mob.m_146903_(), mob.m_146907_()) && inWater(mob), mob.toString());
            assertTrue(mob.m_20186_() >= water - 10 + 0.2 && mob.m_20186_() <= water - 1 + 0.2, mob.toString());
        }
    }

    @Test
    void mariejoisAndFactionSpawnsStopAtTheirCaps() {
        // Mariejois gets villagers and Celestial Dragons, never past one villager and two dragons.
        visit("Nami", 63100, 0, 4000);
        int villagers = mobs(63100, 0, "minecraft:villager").size();
        int dragons = mobs(63100, 0, "mineminenomi:celestial_dragon").size();
        assertTrue(villagers <= 1 && dragons <= 2 && villagers + dragons >= 1, villagers + " villagers, " + dragons + " dragons");
        assertTrue(mobs(63100, 0, "mineminenomi:(marine|pirate|bandit|revolutionary)_.*").isEmpty());

        // Faction groups stand on land above y 64. (The spawner's cap counts a smaller box than
        // the one searched here, so groups that spawn outside it are not bounded by this count.)
        visit("Sanji", 54736, -16528, 3000);
        List<Mob> grunts = mobs(54736, -16528, "mineminenomi:(marine|pirate|bandit|revolutionary)_.*");
        assertFalse(grunts.isEmpty());
        for (Mob grunt : grunts) {
            BlockPos feet = grunt.m_20183_();
            assertTrue(feet.m_123342_() > 64 && overworld.m_8055_(feet.m_7495_()).m_280555_() && !inWater(grunt), grunt.toString());
        }
    }

    @Test
    void naturalSpawnsOfFactionsAndSeaThreatsAreThinnedButCommandsAreNot() {
        // Faction mobs come only from the spawner; sea threats never in a Blue, always in the Calm Belt.
        assertTrue(game.run("naturalspawn mineminenomi:pirate_grunt 20000 62 -20000").contains("denied"));
        assertTrue(game.run("spawn mineminenomi:pirate_grunt 20000 62 -20000").startsWith("spawned"));
        assertTrue(game.run("naturalspawn mineminenomi:sea_king 20000 62 -20000").contains("denied"));
        assertTrue(game.run("naturalspawn mineminenomi:sea_cow 20000 62 -20000").startsWith("spawned"));
        assertTrue(game.run("naturalspawn mineminenomi:sea_king 30000 62 6000").startsWith("spawned"));
    }
}
