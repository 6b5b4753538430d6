// Stand-in for Minecraft's InteractionHand: the hand used (only the main hand is named).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
