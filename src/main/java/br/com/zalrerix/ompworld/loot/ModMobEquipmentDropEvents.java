/*
 * Adds extra drops when a player kills a mob whose entity type is in the mineminenomi namespace
 * inside a One Piece world. Three configured items are each rolled on their own. Then at most one
 * random EquipmentLootCatalog item may drop, with its chance scaled by the regional multiplier at
 * the death position.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.claim.IslandAccess;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModMobEquipmentDropEvents {

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (!EquipmentLootConfig.enabled()) {
            return;
        }
        // Only deaths caused by a player drop extra loot.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !IslandAccess.isOnePieceWorld(entity.m_9236_())) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An unregistered entity type yields a null key and is skipped, like any namespace other
        // than mineminenomi.
        if (id == null || !"mineminenomi".equals(id.m_135827_())) {
            return;
        }

        // The dying entity's random source feeds every roll in order, so each configured drop with
        // a positive chance takes a value before the catalog roll.
        RandomSource random = entity.m_217043_();
        rollConfiguredDrop(event, random,
                EquipmentLootConfig.mmnmLeadDropChance(),
                EquipmentLootConfig.mmnmLeadDropItem());
        rollConfiguredDrop(event, random,
                EquipmentLootConfig.mmnmCharacterCreatorDropChance(),
                EquipmentLootConfig.mmnmCharacterCreatorDropItem());
        rollConfiguredDrop(event, random,
                EquipmentLootConfig.mmnmCharacterCreatorDropChance(),
                EquipmentLootConfig.mmnmBubblyCoralDropItem());

        // At most one catalog item per kill; the base chance is scaled by the regional loot
        // multiplier at the death position.
        double chance = EquipmentLootConfig.modMobDropChance();
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            chance *= RegionalLootMultipliers.multiplierAt(
                    serverLevel, entity.m_20185_(), entity.m_20189_());
        }
        // Example: a base of 0.05 with multiplier 2 gives 0.10. A product above 1 is capped, and
        // the double roll, always below 1, then always passes.
        if (random.m_188500_() > Math.min(1.0, chance)) {
            return;
        }
        List<Item> items = EquipmentLootCatalog.items();
        if (items.isEmpty()) {
            return;
        }
        // The item is picked uniformly by list index and spawns at the entity's position, raised
        // by 0.5 on y.
        Item item = items.get(random.m_188503_(items.size()));
        event.getDrops().add(new ItemEntity(entity.m_9236_(), entity.m_20185_(),
                entity.m_20186_() + 0.5, entity.m_20189_(), new ItemStack(item)));
    }

    /**
     * A chance of 1 or more always passes. If the configured id does not resolve to an item, the
     * drop is skipped silently.
     */
    private void rollConfiguredDrop(LivingDropsEvent event, RandomSource random, double chance, String itemId) {
        // A non-positive chance disables the drop without consuming a random roll.
        if (chance <= 0.0 || random.m_188500_() > chance) {
            return;
        }
        Item item = resolveItem(itemId);
        if (item == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        event.getDrops().add(new ItemEntity(entity.m_9236_(), entity.m_20185_(),
                entity.m_20186_() + 0.5, entity.m_20189_(), new ItemStack(item)));
    }

    /**
     * Returns null for an id that makes ResourceLocation throw, an id that is not registered, or a
     * lookup that yields Items.f_41852_.
     */
    private Item resolveItem(String itemId) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            return item == null || item == Items.f_41852_ ? null : item;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
