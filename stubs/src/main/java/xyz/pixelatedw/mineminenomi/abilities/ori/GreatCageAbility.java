// Stand-in for Mine Mine no Mi's GreatCageAbility: an Ori Ori ability whose block placer undoes the cage when it ends.
package xyz.pixelatedw.mineminenomi.abilities.ori;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.api.blockgen.SimpleBlockPlacer;
import xyz.pixelatedw.mineminenomi.init.ModAbilities;

public class GreatCageAbility implements IAbility {
    public static final RegistryObject<AbilityCore<GreatCageAbility>> INSTANCE = ModAbilities.GREAT_CAGE;

    private final AbilityCore<GreatCageAbility> core;
    private SimpleBlockPlacer placer;

    public GreatCageAbility(AbilityCore<GreatCageAbility> core) {
        this.core = core;
    }

    @Override
    public AbilityCore<?> getCore() {
        return this.core;
    }

    public void startContinuityEvent(LivingEntity entity, IAbility ability) {
        this.placer = new SimpleBlockPlacer();
    }

    public void endContinuityEvent(LivingEntity entity, IAbility ability) {
        this.placer.clear();
        this.placer = null;
    }
}
