// Stand-in for Minecraft's CanyonCarverConfiguration: a canyon carver's settings; here the shape's width smoothness.
package net.minecraft.world.level.levelgen.carver;

public class CanyonCarverConfiguration {
    public final CanyonShapeConfiguration f_158968_;

    public CanyonCarverConfiguration(CanyonShapeConfiguration shape) {
        this.f_158968_ = shape;
    }

    public static class CanyonShapeConfiguration {
        public final int f_158994_;

        public CanyonShapeConfiguration(int widthSmoothness) {
            this.f_158994_ = widthSmoothness;
        }
    }
}
