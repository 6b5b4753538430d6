// Stand-in for Minecraft's RandomState: the seed-derived randomness a generator samples terrain with.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
