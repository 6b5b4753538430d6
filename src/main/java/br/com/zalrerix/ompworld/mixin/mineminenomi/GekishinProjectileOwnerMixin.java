/*
 * Cleans up Gekishin projectiles that have no owner. At the start of each onTickEvent, a
 * projectile whose getOwner() is null is discarded through m_146870_, and the rest of that tick's
 * handling is cancelled. Owned projectiles tick normally.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.entities.projectiles.abilities.gura.GekishinProjectile;

@Mixin(value = GekishinProjectile.class, priority = 2000, remap = false)
public abstract class GekishinProjectileOwnerMixin {
    @Inject(method = "onTickEvent", at = @At("HEAD"), cancellable = true)
    private void ompworld$discardOrphanProjectile(CallbackInfo ci) {
        GekishinProjectile projectile = (GekishinProjectile) (Object) this;
        if (projectile.getOwner() != null) {
            return;
        }
        projectile.m_146870_();
        ci.cancel();
    }
}
