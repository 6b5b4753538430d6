/*
 * Defines the Log Pose item and the layout of the navigation data it keeps in one nested compound
 * tag on the stack. Using the item on the server opens the Log Pose screen through LogPoseNetwork,
 * and the tooltip adds the stored island name when a target is set. setNavigationTarget writes or
 * clears the island id, name and centre, plus the world radius, half height and wrapping flag the
 * target was computed against, and returns whether the stack changed. The static readers fall back
 * to an empty tag when no navigation data exists, and LogPoseInventory uses them to compare and
 * refresh stacks.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class LogPoseItem extends Item {
    /**
     * All navigation keys sit under this one compound, so removing it clears every target field at
     * once.
     */
    private static final String NAVIGATION_TAG = "OmpWorldNavigation";
    private static final String TARGET_ID_TAG = "Island";
    private static final String TARGET_NAME_TAG = "Name";
    private static final String TARGET_X_TAG = "X";
    private static final String TARGET_Z_TAG = "Z";
    private static final String WORLD_RADIUS_TAG = "WorldRadius";
    private static final String WORLD_HALF_HEIGHT_TAG = "WorldHalfHeight";
    private static final String WRAPPING_TAG = "BorderWrapping";

    public LogPoseItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server side opens the screen; the client just returns the held stack.
            LogPoseNetwork.open(serverPlayer);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true for every stack, whatever tags it holds.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.ompworld.log_pose.bound").m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("item.ompworld.log_pose.use").m_130940_(ChatFormatting.GRAY));
        // targetName returns an empty string when no navigation tag exists, so the destination
        // line appears only for a set target.
        String target = targetName(stack);
        if (!target.isBlank()) {
            tooltip.add(Component.m_237110_("item.ompworld.log_pose.destination", target).m_130940_(ChatFormatting.AQUA));
        }
    }

    public static boolean setNavigationTarget(ItemStack stack, @Nullable IslandDefinition island, int worldRadius, int worldHalfHeight) {
        // This overload takes the wrapping flag from the active gameplay settings.
        return setNavigationTarget(stack, island, worldRadius, worldHalfHeight, WorldGameplaySettings.active().borderWrapping());
    }

    public static boolean setNavigationTarget(ItemStack stack, @Nullable IslandDefinition island, int worldRadius, int worldHalfHeight, boolean borderWrapping) {
        CompoundTag root = stack.m_41783_();
        // current is only used for comparison; a write replaces the whole compound rather than
        // editing it.
        CompoundTag current = root != null ? root.m_128469_(NAVIGATION_TAG) : null;
        if (island == null) {
            // 10 is the compound tag type
            if (root == null || !root.m_128425_(NAVIGATION_TAG, 10)) {
                return false;
            }
            root.m_128473_(NAVIGATION_TAG);
            if (root.m_128456_()) {
                stack.m_41751_(null);
            }
            return true;
        }

        // Returns false without writing when every stored field already equals the inputs; because
        // the wrapping key must be present, a stack stored without it gets rewritten to add it.
        if (current != null
                && island.id().equals(current.m_128461_(TARGET_ID_TAG))
                && island.displayName().equals(current.m_128461_(TARGET_NAME_TAG))
                && island.centerX() == current.m_128451_(TARGET_X_TAG)
                && island.centerZ() == current.m_128451_(TARGET_Z_TAG)
                && worldRadius == current.m_128451_(WORLD_RADIUS_TAG)
                && worldHalfHeight == current.m_128451_(WORLD_HALF_HEIGHT_TAG)
                && current.m_128441_(WRAPPING_TAG)
                && borderWrapping == current.m_128471_(WRAPPING_TAG)) {
            return false;
        }

        CompoundTag navigation = new CompoundTag();
        navigation.m_128359_(TARGET_ID_TAG, island.id());
        navigation.m_128359_(TARGET_NAME_TAG, island.displayName());
        navigation.m_128405_(TARGET_X_TAG, island.centerX());
        navigation.m_128405_(TARGET_Z_TAG, island.centerZ());
        // Radius and half height are stored as at least 1; for example, a radius of 0 is saved as
        // 1, the same floor the readers apply.
        navigation.m_128405_(WORLD_RADIUS_TAG, Math.max(1, worldRadius));
        navigation.m_128405_(WORLD_HALF_HEIGHT_TAG, Math.max(1, worldHalfHeight));
        navigation.m_128379_(WRAPPING_TAG, borderWrapping);
        // The navigation compound is attached to the stack's root tag, which is created first if
        // the stack had none.
        stack.m_41784_().m_128365_(NAVIGATION_TAG, navigation);
        return true;
    }

    public static boolean hasNavigationTarget(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        // 10 is the compound tag type, 3 the int tag type
        return root != null
                && root.m_128425_(NAVIGATION_TAG, 10)
                && root.m_128469_(NAVIGATION_TAG).m_128425_(TARGET_X_TAG, 3)
                && root.m_128469_(NAVIGATION_TAG).m_128425_(TARGET_Z_TAG, 3)
                && root.m_128469_(NAVIGATION_TAG).m_128425_(WORLD_RADIUS_TAG, 3)
                && root.m_128469_(NAVIGATION_TAG).m_128425_(WORLD_HALF_HEIGHT_TAG, 3);
    }

    public static int targetX(ItemStack stack) {
        return navigationTag(stack).m_128451_(TARGET_X_TAG);
    }

    public static int targetZ(ItemStack stack) {
        return navigationTag(stack).m_128451_(TARGET_Z_TAG);
    }

    public static int targetWorldRadius(ItemStack stack) {
        // Missing ints read as the empty-tag default, and radius and half height are floored at 1,
        // so a stack with no target reports a radius of 1.
        return Math.max(1, navigationTag(stack).m_128451_(WORLD_RADIUS_TAG));
    }

    public static int targetWorldHalfHeight(ItemStack stack) {
        return Math.max(1, navigationTag(stack).m_128451_(WORLD_HALF_HEIGHT_TAG));
    }

    public static boolean targetBorderWrapping(ItemStack stack) {
        CompoundTag tag = navigationTag(stack);
        // A missing wrapping key reads as true, so stacks stored without the flag are treated as
        // wrapping.
        return !tag.m_128441_(WRAPPING_TAG) || tag.m_128471_(WRAPPING_TAG);
    }

    public static String targetId(ItemStack stack) {
        return navigationTag(stack).m_128461_(TARGET_ID_TAG);
    }

    private static String targetName(ItemStack stack) {
        return navigationTag(stack).m_128461_(TARGET_NAME_TAG);
    }

    private static CompoundTag navigationTag(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        // When the stack has no tag, a new empty compound is returned so readers never see null;
        // anything written to that compound is not kept on the stack.
        return root != null ? root.m_128469_(NAVIGATION_TAG) : new CompoundTag();
    }
}
