// Stand-in for Minecraft's RandomState: the seed-derived noises a generator samples terrain with; the stand-in has no noise.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
