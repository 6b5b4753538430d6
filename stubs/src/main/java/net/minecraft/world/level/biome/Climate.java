// Stand-in for Minecraft's Climate: the noise parameters a biome source samples; the stand-in has no noise.
package net.minecraft.world.level.biome;

public class Climate {
    public static final class Sampler {
    }
}
