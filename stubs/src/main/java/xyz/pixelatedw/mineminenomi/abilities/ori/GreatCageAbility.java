// Stand-in for Mine Mine no Mi's GreatCageAbility: an Ori Ori ability whose block placer undoes the cage when it ends.
package xyz.pixelatedw.mineminenomi.abilities.ori;

import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.api.blockgen.SimpleBlockPlacer;

public class GreatCageAbility implements IAbility {
    private final AbilityCore<GreatCageAbility> core;
    private SimpleBlockPlacer placer;

    public GreatCageAbility(AbilityCore<GreatCageAbility> core) {
        this.core = core;
    }

    @Override
    public AbilityCore<?> getCore() {
        return this.core;
    }

    public void endContinuityEvent(LivingEntity entity, IAbility ability) {
        this.placer.clear();
        this.placer = null;
    }
}
