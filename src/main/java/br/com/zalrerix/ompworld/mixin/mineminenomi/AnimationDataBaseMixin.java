/*
 * Stops animations from starting on the server. At the head of startAnimation, if the shadowed
 * owner is set and its level is not client-side (f_46443_ false), the call is cancelled. With no
 * owner, the original method runs unchanged, so ownerless animation data is never blocked.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.api.animations.AnimationId;
import xyz.pixelatedw.mineminenomi.data.entity.animation.AnimationDataBase;

@Mixin(value = AnimationDataBase.class, remap = false)
public abstract class AnimationDataBaseMixin {
    @Shadow(remap = false)
    private LivingEntity owner;

    @Inject(method = "startAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private void ompworld$skipServerSideAnimation(AnimationId<?> animationId, int ticks, boolean priority, CallbackInfo callback) {
        if (this.owner != null && !this.owner.m_9236_().f_46443_) {
            callback.cancel();
        }
    }
}
