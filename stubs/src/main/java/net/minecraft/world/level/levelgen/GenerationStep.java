// Stand-in for Minecraft's GenerationStep: the steps of chunk generation; the carving passes.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR,
        LIQUID
    }
}
