// Stand-in for Minecraft's CanyonWorldCarver: the canyon carver. The stand-in carves no canyons; it holds the
// step that a mixin targets.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.RandomSource;

public class CanyonWorldCarver {
    /** One width factor per level of the generation depth, drawn again about once in widthSmoothness levels. */
    private float[] m_224808_(CarvingContext context, CanyonCarverConfiguration config, RandomSource random) {
        float[] factors = new float[context.m_142208_()];
        for (int y = 0; y < factors.length; y++) {
            boolean redraw = y == 0 || random.m_188503_(config.f_158968_.f_158994_) == 0;
            factors[y] = redraw ? (float) Math.pow(1.0F + random.m_188501_() * random.m_188501_(), 2) : factors[y - 1];
        }
        return factors;
    }
}
