/*
 * Replaces removeAbilityEffect with a version that removes every active effect on the target that
 * is an AbilityMobEffectInstance of the given effect type and whose parent equals the given
 * ability. Each removal is followed by the entity's effect-removed callback, reached through the
 * ILivingEntityMixin invoker.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.api.AbilityMobEffectInstance;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.api.helpers.EffectsHelper;
import xyz.pixelatedw.mineminenomi.mixins.ILivingEntityMixin;

/**
 * Collects matching ability effects first and removes them afterwards, so the active effect
 * collection is not modified while it is being iterated.
 */
@Mixin(value = EffectsHelper.class, remap = false)
public abstract class EffectsHelperMixin {
    @Inject(method = "removeAbilityEffect(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/effect/MobEffect;Lxyz/pixelatedw/mineminenomi/api/abilities/IAbility;)V",
            at = @At("HEAD"),
            cancellable = true)
    private static void ompworld$removeAbilityEffectSafely(LivingEntity target,
                                                            MobEffect effect,
                                                            IAbility ability,
                                                            CallbackInfo callback) {
        List<AbilityMobEffectInstance> effectsToRemove = new ArrayList<>();
        for (MobEffectInstance mobEffect : target.m_21220_()) {
            // A plain MobEffectInstance of the same type is skipped. Objects.equals lets a null
            // ability match effects whose parent is also null.
            if (mobEffect instanceof AbilityMobEffectInstance abilityEffect
                    && mobEffect.m_19544_().equals(effect)
                    && Objects.equals(abilityEffect.getParent(), ability)) {
                effectsToRemove.add(abilityEffect);
            }
        }

        for (AbilityMobEffectInstance abilityEffect : effectsToRemove) {
            // Each instance is removed first and then reported through the removed callback, in
            // that order, one at a time.
            target.m_21220_().remove(abilityEffect);
            ((ILivingEntityMixin) target).invokeOnEffectRemoved(abilityEffect);
        }
        // Cancelled whatever happened above, so the original body never runs, even when no effect
        // matched.
        callback.cancel();
    }
}
