// Stand-in for Mine Mine no Mi's AbilityMobEffectInstance: a mob effect instance that remembers the ability that applied it.
package xyz.pixelatedw.mineminenomi.api;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class AbilityMobEffectInstance extends MobEffectInstance {
    private final IAbility parent;

    public AbilityMobEffectInstance(MobEffect effect, int duration, int amplifier, IAbility parent) {
        super(effect, duration, amplifier, false, false, true);
        this.parent = parent;
    }

    public IAbility getParent() {
        return this.parent;
    }
}
