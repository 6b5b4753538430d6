// Stand-in for Minecraft's Direction: a block face (only the one the code names).
package net.minecraft.core;

public enum Direction {
    UP
}
