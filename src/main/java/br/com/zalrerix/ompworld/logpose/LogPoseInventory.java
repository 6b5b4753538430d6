/*
 * Keeps each non-fake player holding exactly one Log Pose stack with a count of one, and keeps
 * every Log Pose in the inventory pointed at the player's active destination from LogPoseData.
 * ensure removes duplicates, adds a fresh item when none is found, and then calls
 * syncNavigationTarget, which rewrites stacks only when a stored target differs from the current
 * destination or world settings. Death, tossing and container recovery all send the item back
 * through insert, the shared placement step, which falls back to the offhand slot and otherwise
 * warns the player in chat.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class LogPoseInventory {
    private LogPoseInventory() {
    }

    public static boolean isLogPose(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(OmpWorld.LOG_POSE.get());
    }

    public static boolean has(ServerPlayer player) {
        // Scans every inventory index up to the container size and returns on the first match, so
        // the offhand slot and any other slot in that range count.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (isLogPose(player.m_150109_().m_8020_(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHeld(ServerPlayer player) {
        // Only the two hand stacks are checked, so a Log Pose sitting elsewhere in the inventory
        // is not counted as held.
        return isLogPose(player.m_21205_()) || isLogPose(player.m_21206_());
    }

    public static void ensure(ServerPlayer player) {
        // Fake players are skipped entirely, so they are never given the item and their stacks are
        // never synced.
        if (FakePlayerGuard.isFakePlayer(player)) {
            return;
        }

        // The first Log Pose in slot order is kept and trimmed to a count of one, and every later
        // one is cleared; for example, stacks in slots 3 and 10 leave only slot 3, holding a
        // single item.
        boolean kept = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isLogPose(stack)) {
                if (!kept) {
                    kept = true;
                    stack.m_41787_();
                    if (stack.m_41613_() != 1) {
                        stack.m_41764_(1);
                    }
                } else {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
        }

        // A new item is created only when the scan found none, and insert can still fail if the
        // inventory and offhand are full.
        if (!kept) {
            insert(player, create());
        }

        // Syncing runs last so that it sees the deduplicated inventory, including any newly
        // inserted item.
        syncNavigationTarget(player);
    }

    public static void syncNavigationTarget(ServerPlayer player) {
        // The destination is first read as a plain id for a cheap comparison, where a blank id
        // means no destination; the Optional island is looked up only when a rewrite is needed.
        LogPoseData data = LogPoseData.get(player.m_284548_());
        String destinationId = data.activeDestination(player.m_20148_());
        boolean mismatch = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // One mismatching stack is enough to rewrite all Log Pose stacks.
            if (isLogPose(stack) && !matchesNavigationTarget(stack, destinationId)) {
                mismatch = true;
                break;
            }
        }
        if (!mismatch) {
            return;
        }

        applyNavigationTarget(player, data.activeDestination(player));
    }

    /**
     * Rewrites without checking first; setNavigationTarget still returns false for stacks that are
     * already current, so the inventory is marked changed only when something differed.
     */
    public static void validateNavigationTarget(ServerPlayer player) {
        LogPoseData data = LogPoseData.get(player.m_284548_());
        applyNavigationTarget(player, data.activeDestination(player));
    }

    private static boolean matchesNavigationTarget(ItemStack stack, String destinationId) {
        // With no destination, a stack matches only if it carries no target; otherwise the id,
        // world radius, half height and wrapping flag must all match, so changing any world
        // setting forces a rewrite.
        if (destinationId.isBlank()) {
            return !LogPoseItem.hasNavigationTarget(stack);
        }
        return LogPoseItem.hasNavigationTarget(stack)
                && destinationId.equals(LogPoseItem.targetId(stack))
                && OmpWorld.worldRadius() == LogPoseItem.targetWorldRadius(stack)
                && OmpWorld.worldHalfHeight() == LogPoseItem.targetWorldHalfHeight(stack)
                && WorldGameplaySettings.active().borderWrapping() == LogPoseItem.targetBorderWrapping(stack);
    }

    private static void applyNavigationTarget(ServerPlayer player, Optional<IslandDefinition> destination) {
        boolean mutated = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isLogPose(stack)) {
                // An empty Optional becomes null, which setNavigationTarget treats as clearing the
                // target.
                mutated |= LogPoseItem.setNavigationTarget(stack, destination.orElse(null), OmpWorld.worldRadius(), OmpWorld.worldHalfHeight(), WorldGameplaySettings.forLevel(player.m_284548_()).borderWrapping());
            }
        }
        // mutated ORs together the result from every stack, so the inventory and menu are flagged
        // once, and only if at least one stack changed.
        if (mutated) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
    }

    public static ItemStack extractForDeath(ServerPlayer player) {
        // Removes every Log Pose from the inventory but returns only a one-count copy of the
        // first; if none was present, a fresh item is returned, so the caller always gets a Log
        // Pose.
        ItemStack returned = ItemStack.f_41583_;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isLogPose(stack)) {
                if (returned.m_41619_()) {
                    returned = stack.m_41777_();
                    returned.m_41764_(1);
                }
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        return returned.m_41619_() ? create() : returned;
    }

    public static void restoreAfterDeath(ServerPlayer player, ItemStack stack) {
        // A stack that is not a Log Pose is replaced by a fresh item; otherwise the passed stack
        // itself is set to one and inserted, not a copy.
        if (!isLogPose(stack)) {
            stack = create();
        }
        stack.m_41764_(1);
        insert(player, stack);
    }

    public static void returnTossed(ServerPlayer player, ItemStack stack) {
        // The tossed stack is copied rather than inserted directly, and ensure afterwards removes
        // any duplicate this creates and syncs the target.
        ItemStack returned = isLogPose(stack) ? stack.m_41777_() : create();
        returned.m_41764_(1);
        insert(player, returned);
        ensure(player);
    }

    public static void recoverFromContainer(ServerPlayer player, AbstractContainerMenu menu) {
        // The stack on the menu cursor is handled first and cleared from the menu before its copy
        // is inserted.
        if (isLogPose(menu.m_142621_())) {
            ItemStack returned = menu.m_142621_().m_41777_();
            returned.m_41764_(1);
            menu.m_142503_(ItemStack.f_41583_);
            insert(player, returned);
        }

        for (Slot slot : menu.f_38839_) {
            // Slots backed by the player's own inventory are skipped, so only Log Poses in other
            // containers are pulled out; each is cleared and its slot notified before the copy is
            // inserted.
            if (slot.f_40218_ == player.m_150109_() || !isLogPose(slot.m_7993_())) {
                continue;
            }
            ItemStack returned = slot.m_7993_().m_41777_();
            returned.m_41764_(1);
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_6654_();
            insert(player, returned);
        }

        // ensure then reduces the result to a single item, for example when both the cursor and a
        // chest slot held one.
        ensure(player);
    }

    private static ItemStack create() {
        return new ItemStack(OmpWorld.LOG_POSE.get());
    }

    private static void insert(ServerPlayer player, ItemStack stack) {
        stack.m_41787_();
        // The regular inventory placement is tried first, and the offhand is used only when that
        // fails and the offhand is empty; in any other case the stack is not placed and only the
        // chat warning is sent.
        if (player.m_150109_().m_36054_(stack)) {
            player.m_150109_().m_6596_();
            return;
        }

        // slot 40 is the offhand
        ItemStack offhand = player.m_150109_().m_8020_(40);
        if (offhand.m_41619_()) {
            player.m_150109_().m_6836_(40, stack);
            player.m_150109_().m_6596_();
            return;
        }

        player.m_213846_(Component.m_237113_("Log Pose precisa de um espaco livre no inventario.").m_130940_(ChatFormatting.RED));
    }
}
