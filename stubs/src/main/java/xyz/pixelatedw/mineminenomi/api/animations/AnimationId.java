// Stand-in for Mine Mine no Mi's AnimationId: names an animation of a given kind.
package xyz.pixelatedw.mineminenomi.api.animations;

import net.minecraft.resources.ResourceLocation;

public class AnimationId<A> {
    private final ResourceLocation id;

    public AnimationId(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.valueOf(this.id);
    }
}
