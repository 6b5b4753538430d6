// Stand-in for Minecraft's Fluid: a kind of fluid (water, lava) with the fluid tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    final String name;
    final Set<TagKey<Fluid>> tags;
    final FluidState state;

    Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    public String toString() {
        return name;
    }
}
