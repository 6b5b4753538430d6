/*
 * Checks the loot hooks in a running game. Chest tables gain named box and equipment pools, and
 * the barrel table gains no named pool. The shipwreck treasure table gets a weighted bonus pool
 * when its load event is posted. RegionalLootChanceCondition passes more often at some coordinates
 * than at others, and player kills of mod mobs drop only configured extras. passes and
 * droppedItems turn random rolls and world state into counts and id sets for the assertions.
 */
package br.com.zalrerix.ompworld.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class LootJobsTest {
    @TempDir
    Path dir;

    /**
     * Rolls the condition 200 times at (x, 64, z) with a random seeded by x + z, so each position
     * repeats the same outcomes. A result of 200 means every roll passed, and 0 means none did.
     */
    private static int passes(LootItemCondition condition, ServerLevel level, int x, int z) {
        int passed = 0;
        RandomSource random = RandomSource.m_216335_(x + z);
        for (int roll = 0; roll < 200; roll++) {
            if (condition.test(new LootContext(level, random, Map.of(LootContextParams.f_81460_, new Vec3(x, 64, z))))) passed++;
        }
        return passed;
    }

    private static Set<String> droppedItems(ServerLevel level) {
        Set<String> items = new HashSet<>();
        // Collects the registry ids of the item entities in the level. Being a set, it collapses
        // duplicates.
        level.entities().stream().filter(entity -> entity instanceof ItemEntity)
                .forEach(entity -> items.add(ForgeRegistries.ITEMS.getKey(((ItemEntity) entity).m_32055_().m_41720_()).toString()));
        return items;
    }

    @Test
    void chestTablesGetTheBoxEquipmentAndBonusPoolsAtRegionalChances() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy");
        ServerLevel level = game.server().m_129783_();
        Set<String> found = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            // Thirty chests are placed along x from -12000. Each gets the fruit_cache table with
            // seed i + 1 before it is opened.
            game.run("place Luffy " + (-12000 + i) + " 64 0 minecraft:chest");
            ((RandomizableContainerBlockEntity) level.m_7702_(new BlockPos(-12000 + i, 64, 0))).m_59626_(new ResourceLocation("ompworld", "chests/fruit_cache"), i + 1);
            game.run("rightclick Luffy " + (-12000 + i) + " 64 0");
            ((RandomizableContainerBlockEntity) level.m_7702_(new BlockPos(-12000 + i, 64, 0))).items()
                    .forEach(stack -> found.add(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))));
        }
        // Across the 30 seeds, at least one wooden box and one apple must appear.
        assertTrue(found.contains("mineminenomi:wooden_box") && found.contains("minecraft:apple"), found.toString());
        List<String> pools = game.server().m_278653_().m_278676_(new ResourceLocation("ompworld", "chests/fruit_cache")).pools().stream().map(LootPool::getName).toList();
        assertTrue(pools.containsAll(List.of("ompworld:mmnm_wooden_box", "ompworld:mmnm_iron_box", "ompworld:mmnm_golden_box", "ompworld:mmnm_equipment")), pools.toString());
        // Every pool of barrel_supplies must have a null name.
        assertTrue(game.server().m_278653_().m_278676_(new ResourceLocation("ompworld", "containers/barrel_supplies")).pools().stream().noneMatch(pool -> pool.getName() != null));
        LootTable shipwreck = new LootTable(List.of());
        // Posting the load event by hand runs the handler on an empty table. The bonus pool's
        // entry weights must then be 55, 35 and 18, in that order.
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("minecraft", "chests/shipwreck_treasure"), shipwreck));
        assertEquals(List.of(55, 35, 18), shipwreck.pools().stream().filter(pool -> "ompworld:mine_mine_no_mi_bonus".equals(pool.getName()))
                .flatMap(pool -> pool.entries().stream()).map(entry -> entry.weight()).toList());

        JsonObject json = new JsonObject();
        json.addProperty("base_chance", 0.5F);
        // With base_chance 0.5, all 200 rolls pass at x = -12000 but fewer do at 12000, so
        // position changes the chance.
        LootItemCondition half = new RegionalLootChanceCondition.ConditionSerializer().m_7561_(json, null);
        assertEquals(200, passes(half, level, -12000, 0));
        assertTrue(passes(half, level, 12000, 0) < 200);
        // A chance of 0.67 passes every roll at x = 12000 but not every roll at (20000, -20000).
        LootItemCondition twoThirds = RegionalLootChanceCondition.randomChance(0.67F).build();
        assertEquals(200, passes(twoThirds, level, 12000, 0));
        assertTrue(passes(twoThirds, level, 20000, -20000) < 200);
        // With no base_chance in the JSON, no roll passes, even at -12000.
        assertEquals(0, passes(new RegionalLootChanceCondition.ConditionSerializer().m_7561_(new JsonObject(), null), level, -12000, 0));
        game.stop();
    }

    @Test
    void mineMineNoMiMobsKilledByPlayersDropTheConfiguredExtras() throws IOException {
        StandInGame game = StandInGame.start(dir, null, false);
        game.run("join Luffy");
        ServerLevel level = game.server().m_129783_();
        for (int i = 0; i < 60; i++) {
            // The regex keeps the word after "spawned <type>" as the entity id.
            String id = game.run("spawn minecraft:stray -12000 64 " + i).replaceAll("(?s).*spawned \\S+ (\\S+).*", "$1");
            game.run("attack Luffy " + id + " 100");
        }
        // Strays killed by a player must leave no items at all.
        assertEquals(Set.of(), droppedItems(level));
        for (int i = 0; i < 60; i++) {
            String id = game.run("spawn mineminenomi:pirate_grunt -12000 64 " + i).replaceAll("(?s).*spawned \\S+ (\\S+).*", "$1");
            assertTrue(game.run("attack Luffy " + id + " 100").contains("pirate_grunt died"));
        }
        Set<String> dropped = droppedItems(level);
        assertTrue(dropped.contains("minecraft:lead"), dropped.toString());
        // Every drop must be in this allowed set, and a lead must appear at least once over the 60
        // kills.
        assertTrue(Set.of("minecraft:lead", "mineminenomi:character_creator", "mineminenomi:bubbly_coral", "mineminenomi:katana",
                "mineminenomi:cutlass", "mineminenomi:marine_hat").containsAll(dropped), dropped.toString());

        // The equipment-loot file is written with its defaults on the first load and read back.
        String config = Files.readString(Path.of("config", "ompworld", "equipment-loot.toml"));
        // Pulls the mod-mob-drop-chance value from the file, and it must equal what
        // EquipmentLootConfig returns.
        String chance = config.replaceAll("(?s).*\nmod-mob-drop-chance = ([0-9.]+).*", "$1");
        assertEquals(Double.parseDouble(chance), EquipmentLootConfig.modMobDropChance());
        game.stop();
    }
}
