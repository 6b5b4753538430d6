/*
 * Links fruit ids to the mineminenomi player data on the server. It finds fruit items from stacks
 * or the item registry, gives or takes away a player's devil fruit, and builds display names.
 * applyFruit and removeFruit change the devil fruit capability and the unlocked abilities, then
 * send sync packets to that player so the client sees the same state.
 */
package br.com.zalrerix.ompworld.fruit;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.pixelatedw.mineminenomi.abilities.CommandAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

public final class UniqueFruitPlayerActions {
    private UniqueFruitPlayerActions() {
    }

    /**
     * Empty when the entity lacks the capability or has no fruit.
     */
    public static Optional<ResourceLocation> currentFruit(LivingEntity entity) {
        return DevilFruitCapability.get(entity).flatMap(IDevilFruit::getDevilFruit);
    }

    public static Optional<AkumaNoMiItem> fruitItem(ItemStack stack) {
        // A null stack or a non-fruit item gives empty.
        if (stack == null || !(stack.m_41720_() instanceof AkumaNoMiItem fruit)) {
            return Optional.empty();
        }
        return Optional.of(fruit);
    }

    public static Optional<AkumaNoMiItem> fruitById(ResourceLocation fruitId) {
        Object value = ForgeRegistries.ITEMS.getValue(fruitId);
        // Any registry value that is not an AkumaNoMiItem gives empty.
        if (!(value instanceof AkumaNoMiItem fruit)) {
            return Optional.empty();
        }
        return Optional.of(fruit);
    }

    /**
     * Returns false and changes nothing when the id is not a fruit or the player lacks the
     * capability. unlockFruitAbilities sends its own ability sync before the fruit sync here.
     */
    public static boolean applyFruit(ServerPlayer player, ResourceLocation fruitId) {
        AkumaNoMiItem fruit = fruitById(fruitId).orElse(null);
        IDevilFruit devilFruit = DevilFruitCapability.get(player).orElse(null);
        if (fruit == null || devilFruit == null) {
            return false;
        }
        devilFruit.setDevilFruit(fruit);
        unlockFruitAbilities(player, fruit);
        ModNetwork.sendTo(new SSyncDevilFruitPacket(player, devilFruit), player);
        return true;
    }

    /**
     * A null expectedFruitId removes whatever fruit the player has. Otherwise the removal happens
     * only when the ids match. Devil-fruit unlocked, passive and equipped abilities are cleared,
     * then both ability and fruit data are synced.
     */
    public static boolean removeFruit(ServerPlayer player, ResourceLocation expectedFruitId) {
        IDevilFruit devilFruit = DevilFruitCapability.get(player).orElse(null);
        if (devilFruit == null) {
            return false;
        }
        Optional<ResourceLocation> current = devilFruit.getDevilFruit();
        if (current.isEmpty() || (expectedFruitId != null && !expectedFruitId.equals(current.get()))) {
            return false;
        }
        devilFruit.removeDevilFruit();
        AbilityCapability.get(player).ifPresent(abilityData -> {
            abilityData.clearUnlockedAbilities(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory());
            abilityData.clearPassiveAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
            abilityData.clearEquippedAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
            ModNetwork.sendTo(new SSyncAbilityDataPacket(player, abilityData), player);
        });
        ModNetwork.sendTo(new SSyncDevilFruitPacket(player, devilFruit), player);
        return true;
    }

    public static String fruitName(ResourceLocation fruitId) {
        Object value = ForgeRegistries.ITEMS.getValue(fruitId);
        if (value instanceof AkumaNoMiItem fruit) {
            return fruit.getDevilFruitName().getString();
        }

        // Fall back to a title-cased name built from the registry path
        String path = fruitId.m_135815_().replace("_no_mi", "").replace('_', ' ').trim();
        if (path.isBlank()) {
            return fruitId.toString();
        }
        String[] parts = path.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Consecutive underscores leave empty pieces after the split, and these are skipped.
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Banned abilities and abilities already unlocked are skipped. The ability sync is sent even
     * when nothing new was unlocked, but only if the player has the capability.
     */
    public static void unlockFruitAbilities(ServerPlayer player, AkumaNoMiItem fruit) {
        AbilityCapability.get(player).ifPresent(abilityData -> {
            for (RegistryObject<? extends AbilityCore<?>> ability : fruit.getRegistryAbilities()) {
                AbilityCore<?> core = ability.get();
                if (AbilityHelper.verifyIfAbilityIsBanned(core) || abilityData.hasUnlockedAbility(core)) {
                    continue;
                }
                AbilityHelper.checkAndUnlockAbility(player, core);
            }

            // These two fruits also get CommandAbility, whether or not it is in the fruit's
            // registry abilities.
            if ((fruit == ModFruits.KAGE_KAGE_NO_MI.get() || fruit == ModFruits.ITO_ITO_NO_MI.get())
                    && !abilityData.hasUnlockedAbility(CommandAbility.INSTANCE.get())) {
                AbilityHelper.checkAndUnlockAbility(player, CommandAbility.INSTANCE.get());
            }

            ModNetwork.sendTo(new SSyncAbilityDataPacket(player, abilityData), player);
        });
    }
}
