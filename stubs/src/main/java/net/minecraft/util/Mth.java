// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public class Mth {
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14091_(float value, float modulus) {
        return (value % modulus + modulus) % modulus;
    }

    public static double m_14109_(double value, double modulus) {
        return (value % modulus + modulus) % modulus;
    }
}
