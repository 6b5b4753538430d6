/*
 * Tracks a kairoseki coating level from 0 to 5 on vanilla boats and Small Ships vessels. The Mine
 * Mine no Mi coating capability is used when the entity has one. Otherwise the level lives in the
 * entity's persistent data under FALLBACK_COATING_TAG, and applyFallbackCoating raises it by
 * spending dense kairoseki and reports progress to the player.
 */
package br.com.zalrerix.ompworld;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.data.entity.kairosekicoating.IKairosekiCoating;
import xyz.pixelatedw.mineminenomi.data.entity.kairosekicoating.KairosekiCoatingCapability;
import xyz.pixelatedw.mineminenomi.init.ModItems;

final class KairosekiBoatHelper {
    private static final String FALLBACK_COATING_TAG = "ompworldKairosekiCoatingLevel";
    private static final int MAX_COATING_LEVEL = 5;

    private KairosekiBoatHelper() {
    }

    static boolean isSupportedBoat(Entity entity) {
        return entity instanceof Boat || isSmallShip(entity);
    }

    static boolean isFullyCoated(Entity entity) {
        return coatingLevel(entity) >= MAX_COATING_LEVEL;
    }

    /**
     * Null entities count as 0; an absent or failing capability falls through to the stored
     * fallback level.
     */
    static int coatingLevel(Entity entity) {
        if (entity == null) {
            return 0;
        }
        return nativeCoating(entity)
                .map(IKairosekiCoating::getCoatingLevel)
                .orElseGet(() -> fallbackCoatingLevel(entity));
    }

    static boolean hasNativeCoating(Entity entity) {
        return nativeCoating(entity).isPresent();
    }

    static boolean isDenseKairoseki(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() == ModItems.DENSE_KAIROSEKI.get();
    }

    /**
     * True means the interaction was handled, even at full coating where nothing is spent. For
     * example, level 3 with a stack of 4 uses min(2, 4) = 2 items and stores 5.
     */
    static boolean applyFallbackCoating(ServerPlayer player, Entity target, ItemStack stack) {
        if (!isSupportedBoat(target) || hasNativeCoating(target) || !isDenseKairoseki(stack)) {
            return false;
        }

        int current = fallbackCoatingLevel(target);
        if (current >= MAX_COATING_LEVEL) {
            sendProgress(player, current);
            return true;
        }

        int amount = Math.min(MAX_COATING_LEVEL - current, stack.m_41613_());
        // Here current is at most 4, so amount is at least 1 unless the stack count is 0 or below.
        if (amount <= 0) {
            return false;
        }

        int updated = current + amount;
        target.getPersistentData().m_128405_(FALLBACK_COATING_TAG, updated);
        // Players with this ability flag set coat without losing items; others lose exactly the
        // levels added.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(amount);
        }
        sendProgress(player, updated);
        return true;
    }

    static void sendProgress(ServerPlayer player, Entity target) {
        sendProgress(player, coatingLevel(target));
    }

    private static void sendProgress(ServerPlayer player, int level) {
        // Clamping keeps the shown value between 0/5 and 5/5 whatever level is passed.
        int clamped = Math.max(0, Math.min(MAX_COATING_LEVEL, level));
        player.m_5661_(OmpMessages.component(player,
                "Revestimento de kairoseki: " + clamped + "/5",
                "Kairoseki coating: " + clamped + "/5"), true);
    }

    private static Optional<IKairosekiCoating> nativeCoating(Entity entity) {
        // A runtime error from the capability lookup counts as no capability, sending callers to
        // the fallback tag.
        try {
            return KairosekiCoatingCapability.get(entity);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static int fallbackCoatingLevel(Entity entity) {
        // Stored values outside 0 to 5 are clamped into range.
        return Math.max(0, Math.min(MAX_COATING_LEVEL, entity.getPersistentData().m_128451_(FALLBACK_COATING_TAG)));
    }

    /**
     * A registry key in the smallships namespace or a class in that mod's ship package is enough,
     * so a type missed by one test can still match the other.
     */
    private static boolean isSmallShip(Entity entity) {
        if (entity == null) {
            return false;
        }

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key != null && "smallships".equals(key.m_135827_())) {
            return true;
        }

        return entity.getClass().getName().startsWith("com.talhanation.smallships.world.entity.ship.");
    }
}
