// Stand-in for Mine Mine no Mi's ILivingEntityMixin: the accessor its mixin adds to LivingEntity for effect removal.
package xyz.pixelatedw.mineminenomi.mixins;

import net.minecraft.world.effect.MobEffectInstance;

public interface ILivingEntityMixin {
    void invokeOnEffectRemoved(MobEffectInstance effect);
}
