// Stand-in for Minecraft's InteractionResult: the outcome of using an item or block.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;
}
