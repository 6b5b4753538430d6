// Stand-in for Minecraft's RandomSource: a seeded random number source (java.util.Random based).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() {
        return new JavaRandom(new Random().nextLong());
    }

    static RandomSource m_216335_(long seed) {
        return new JavaRandom(seed);
    }

    int m_188503_(int bound);

    long m_188505_();

    float m_188501_();

    double m_188500_();

    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}
