// Stand-in for Minecraft's FluidState: the fluid held at a position, empty for dry blocks.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    public boolean m_76170_() {
        return !m_76178_();
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.tags.contains(tag);
    }

    @Override
    public String toString() {
        return fluid.toString();
    }
}
