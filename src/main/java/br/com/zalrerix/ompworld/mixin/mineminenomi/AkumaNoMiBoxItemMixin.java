/*
 * Takes over opening a devil fruit box on the server while the server-rules gate is on. The reward
 * comes from FruitBoxLootResolver, and the key and box are spent only after a fruit has actually
 * been rolled. Past the first check, every path sets a return value, so the box's own use logic
 * does not run. A missing key, a full fruit limit or a failed roll each return a result holding
 * the untouched box stack. logFruitDelivery then turns the delivery code into a Portuguese or
 * English player message and a server log line.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.fruit.AddonFruitNames;
import br.com.zalrerix.ompworld.fruit.FruitBoxLootResolver;
import br.com.zalrerix.ompworld.fruit.InfusionCompatibility;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiBoxItem;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

@Mixin(value = AkumaNoMiBoxItem.class, remap = false)
public abstract class AkumaNoMiBoxItemMixin {
    /**
     * Delivery codes set by the use hook and read by logFruitDelivery. Any code other than hand or
     * inventory gets the dropped texts.
     */
    private static final int DELIVERY_HAND = 0;
    private static final int DELIVERY_INVENTORY = 1;
    private static final int DELIVERY_DROPPED = 2;

    @Inject(method = "m_7203_", at = @At("HEAD"), cancellable = true)
    private void ompworld$useServerUniqueFruitBox(Level level, Player player, InteractionHand hand,
                                                  CallbackInfoReturnable<InteractionResultHolder<ItemStack>> callback) {
        // On the client, with the gate off, or for a player that is not a ServerPlayer, the box's
        // original behaviour runs unchanged.
        if (level.f_46443_ || !OmpFeatureGates.mmnmServerRules() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        ItemStack boxStack = player.m_21120_(hand);
        String boxName = boxStack.m_41786_().getString();
        AkumaNoMiBoxItem box = (AkumaNoMiBoxItem) (Object) this;
        int keySlot = box.getKeySlot(player);
        // A negative slot is treated as having no usable key, and nothing is consumed.
        if (keySlot < 0) {
            callback.setReturnValue(InteractionResultHolder.m_19100_(boxStack));
            return;
        }

        // Both limit checks run before the roll, so a player who is already at either limit never
        // loses a key or a box.
        if (DevilFruitHelper.hasDFLimitInInventory(serverPlayer) || InfusionCompatibility.atInventoryLimit(serverPlayer)) {
            serverPlayer.m_213846_(OmpMessages.component(
                    serverPlayer,
                    "Voce ja atingiu o limite de frutas no inventario. A caixa e a chave nao foram consumidas.",
                    "You have reached the inventory fruit limit. The box and key were not consumed."));
            callback.setReturnValue(InteractionResultHolder.m_19100_(boxStack));
            return;
        }

        ItemStack reward = FruitBoxLootResolver.roll(
                serverPlayer.m_284548_(),
                serverPlayer,
                box.getTierLevel());
        // Any reward that is not an AkumaNoMiItem counts as no fruit, including an empty stack,
        // whose item is air. In that case the key is kept and the box and player names are logged.
        if (!(reward.m_41720_() instanceof AkumaNoMiItem fruit)) {
            serverPlayer.m_213846_(OmpMessages.component(
                    serverPlayer,
                    "Nao existe fruta disponivel para esta caixa agora. Sua chave nao foi consumida.",
                    "There is no available fruit for this box right now. Your key was not consumed."));
            OmpWorld.LOGGER.warn(
                    "[Frutas] Caixa {} de {} nao encontrou fruta disponivel; chave preservada.",
                    boxName,
                    serverPlayer.m_36316_().getName());
            callback.setReturnValue(InteractionResultHolder.m_19100_(boxStack));
            return;
        }

        // Spending happens only here, after every check has passed: one item comes from the key
        // slot and one from the box stack.
        player.m_150109_().m_7407_(keySlot, 1);
        boxStack.m_41774_(1);
        ItemStack resultStack = boxStack;
        int delivery = DELIVERY_HAND;
        // When that was the last box, the returned result stack is the fruit, so it lands in the
        // hand. Otherwise the fruit goes to the inventory, or is dropped when it does not fit. For
        // example, a stack of 3 boxes shrinks to 2, so the fruit is added to the inventory and the
        // result keeps the 2 boxes.
        if (boxStack.m_41619_()) {
            resultStack = reward;
        } else if (giveItem(serverPlayer, reward)) {
            delivery = DELIVERY_INVENTORY;
        } else {
            delivery = DELIVERY_DROPPED;
        }
        logFruitDelivery(serverPlayer, fruit, boxName, delivery);
        // Syncs the player's inventory menu after the slot changes above.
        serverPlayer.f_36096_.m_38946_();
        callback.setReturnValue(InteractionResultHolder.m_19090_(resultStack));
    }

    /**
     * Returns true only when the stack went into the inventory. An empty stack returns false and
     * does nothing. A stack that does not fit is dropped at the player and also returns false,
     * which the caller records as dropped.
     */
    private static boolean giveItem(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (player.m_150109_().m_36054_(stack)) {
            return true;
        }
        player.m_36176_(stack, false);
        return false;
    }

    private static void logFruitDelivery(ServerPlayer player, AkumaNoMiItem fruit, String boxName, int delivery) {
        ResourceLocation fruitId = ForgeRegistries.ITEMS.getKey(fruit);
        // With no registry id, neither the player message nor the log line is produced.
        if (fruitId == null) {
            return;
        }
        // The three parallel ternaries map one delivery code to the Portuguese suffix, the English
        // suffix and the log label.
        String ptSuffix = delivery == DELIVERY_HAND
                ? " na mao."
                : delivery == DELIVERY_INVENTORY
                ? " no inventario."
                : " no chao porque o inventario estava cheio.";
        String enSuffix = delivery == DELIVERY_HAND
                ? " in your hand."
                : delivery == DELIVERY_INVENTORY
                ? " in your inventory."
                : " on the ground because your inventory was full.";
        String logName = delivery == DELIVERY_HAND
                ? "hand"
                : delivery == DELIVERY_INVENTORY
                ? "inventory"
                : "dropped";
        String fruitName = AddonFruitNames.name(fruit.getRegistryKey(), fruit.getDevilFruitName().getString());
        player.m_213846_(OmpMessages.component(
                player,
                "Voce recebeu " + fruitName + ptSuffix,
                "You received " + fruitName + enSuffix));
        OmpWorld.LOGGER.info(
                "[Frutas] {} abriu {} e recebeu {} ({}).",
                player.m_36316_().getName(),
                boxName,
                fruitId,
                logName);
    }
}
