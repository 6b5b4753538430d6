/*
 * Extends chest loot tables as they load. Every table whose path lies under a chests directory
 * gets three box pools at base chances of 10%, 5% and 1%, and an equipment pool when enabled. The
 * ten vanilla tables in TARGETS also match that path rule, so they get those pools plus a weighted
 * bonus pool. Each added pool rolls once and is gated by RegionalLootChanceCondition, so none of
 * them yields anything outside the One Piece world.
 */
package br.com.zalrerix.ompworld.loot;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds Mine-Mine-no-Mi boxes, equipment and bonus items to chest loot tables.
 */
public final class NaturalLootEvents {
    private static final Set<ResourceLocation> TARGETS = Set.of(
            new ResourceLocation("minecraft", "chests/shipwreck_treasure"),
            new ResourceLocation("minecraft", "chests/shipwreck_supply"),
            new ResourceLocation("minecraft", "chests/buried_treasure"),
            new ResourceLocation("minecraft", "chests/village/village_weaponsmith"),
            new ResourceLocation("minecraft", "chests/village/village_armorer"),
            new ResourceLocation("minecraft", "chests/desert_pyramid"),
            new ResourceLocation("minecraft", "chests/simple_dungeon"),
            new ResourceLocation("minecraft", "chests/abandoned_mineshaft"),
            new ResourceLocation("minecraft", "chests/underwater_ruin_big"),
            new ResourceLocation("minecraft", "chests/underwater_ruin_small")
    );

    @SubscribeEvent
    public void onLootTableLoad(LootTableLoadEvent event) {
        // Every chest loot table gets one pool per box tier.
        if (isStructureChestLootTable(event.getName())) {
            this.addBoxPool(event, "mineminenomi:wooden_box", "ompworld:mmnm_wooden_box", 0.10F);
            this.addBoxPool(event, "mineminenomi:iron_box", "ompworld:mmnm_iron_box", 0.05F);
            this.addBoxPool(event, "mineminenomi:golden_box", "ompworld:mmnm_golden_box", 0.01F);
            // Equipment pool; its chance is scaled by the regional loot multiplier.
            this.addEquipmentPool(event);
        }

        // Bonus pool for selected vanilla chest tables.
        if (TARGETS.contains(event.getName())) {
            // The bonus pool passes 22% of the time before regional scaling, then picks one entry
            // by weight. With all three items present the shares are 55/108, 35/108 and 18/108,
            // about 51%, 32% and 17%.
            LootPool.Builder bonus = LootPool.m_79043_()
                    .name("ompworld:mine_mine_no_mi_bonus")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79080_(RegionalLootChanceCondition.randomChance(0.22F));
            this.add(bonus, "mineminenomi:belly_pouch", 55);
            this.add(bonus, "mineminenomi:cola", 35);
            this.add(bonus, "mineminenomi:wanted_poster_package", 18);
            event.getTable().addPool(bonus.m_79082_());
        }
    }

    /**
     * Matches loot tables whose path starts with or contains a "chests/" directory.
     */
    private boolean isStructureChestLootTable(ResourceLocation name) {
        // chests/simple_dungeon and x/chests/y both match. entities/zombie does not, nor does
        // mychests/y, because the contains check needs the leading slash.
        String path = name.m_135815_();
        return path.startsWith("chests/") || path.contains("/chests/");
    }

    /**
     * An item that is not registered, or that resolves to Items.f_41852_, skips the whole pool, so
     * a table is left unchanged when the box item is missing.
     */
    private void addBoxPool(LootTableLoadEvent event, String itemId, String poolName,
            float baseChance) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == null || item == Items.f_41852_) {
            return;
        }
        LootPool pool = LootPool.m_79043_()
                .name(poolName)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(RegionalLootChanceCondition.randomChance(baseChance))
                .m_79076_(LootItem.m_79579_(item))
                .m_79082_();
        event.getTable().addPool(pool);
    }

    /**
     * The config and catalog are read when a table loads, so changes only reach tables loaded
     * afterwards. Catalog items are added without weights, so each is equally likely once the pool
     * passes.
     */
    private void addEquipmentPool(LootTableLoadEvent event) {
        if (!EquipmentLootConfig.enabled()) {
            return;
        }
        List<Item> items = EquipmentLootCatalog.items();
        if (items.isEmpty()) {
            return;
        }
        LootPool.Builder pool = LootPool.m_79043_()
                .name("ompworld:mmnm_equipment")
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(RegionalLootChanceCondition.randomChance(
                        (float) EquipmentLootConfig.chestDropChance()));
        for (Item item : items) {
            pool.m_79076_(LootItem.m_79579_(item));
        }
        event.getTable().addPool(pool.m_79082_());
    }

    /**
     * An unresolved id is dropped silently and the remaining weights share the pool. If all three
     * are missing, the bonus pool is still added, with no entries.
     */
    private void add(LootPool.Builder pool, String id, int weight) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item != null && item != Items.f_41852_) {
            pool.m_79076_(LootItem.m_79579_(item).m_79707_(weight));
        }
    }
}
