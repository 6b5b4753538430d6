// Stand-in for Minecraft's Difficulty: the world difficulty setting.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL
}
