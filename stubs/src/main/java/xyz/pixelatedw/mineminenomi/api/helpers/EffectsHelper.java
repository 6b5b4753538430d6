// Stand-in for Mine Mine no Mi's EffectsHelper: removes the effects an ability put on an entity.
package xyz.pixelatedw.mineminenomi.api.helpers;

import java.util.Objects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.api.AbilityMobEffectInstance;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public final class EffectsHelper {
    private EffectsHelper() {
    }

    public static void removeAbilityEffect(LivingEntity target, MobEffect effect, IAbility ability) {
        target.m_21220_().removeIf((MobEffectInstance instance) -> instance instanceof AbilityMobEffectInstance abilityEffect
                && instance.m_19544_().equals(effect) && Objects.equals(abilityEffect.getParent(), ability));
    }
}
