// Stand-in for Minecraft's ParticleTypes: the particle kinds the mod sends.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("f_123810_");
}
