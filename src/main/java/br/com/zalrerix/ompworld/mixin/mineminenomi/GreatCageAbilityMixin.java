/*
 * Skips the end of the great cage ability's continuity when its shadowed block placer is unset.
 * endContinuityEvent is cancelled at its start whenever placer is null, so none of its body runs.
 * With a placer present, the original method runs unchanged.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.abilities.ori.GreatCageAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.api.blockgen.SimpleBlockPlacer;

@Mixin(value = GreatCageAbility.class, remap = false)
public abstract class GreatCageAbilityMixin {
    @Shadow
    private SimpleBlockPlacer placer;

    @Inject(method = "endContinuityEvent", at = @At("HEAD"), cancellable = true)
    private void ompworld$skipNullPlacerEnd(LivingEntity entity, IAbility ability, CallbackInfo callback) {
        if (this.placer == null) {
            callback.cancel();
        }
    }
}
