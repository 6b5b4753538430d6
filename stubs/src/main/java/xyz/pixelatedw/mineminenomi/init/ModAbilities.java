// Stand-in for Mine Mine no Mi's ability registry: the deferred register that holds every AbilityCore.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.abilities.CommandAbility;
import xyz.pixelatedw.mineminenomi.abilities.ori.GreatCageAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;

public final class ModAbilities {
    public static final ResourceKey<Registry<AbilityCore<?>>> REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("mineminenomi", "abilities"));
    public static final DeferredRegister<AbilityCore<?>> ABILITIES = DeferredRegister.create(REGISTRY_KEY, "mineminenomi");

    /**
     * Only these two cores are registered in this stub, whereas Mine Mine no Mi itself registers a
     * core for each of its many abilities.
     */
    public static final RegistryObject<AbilityCore<CommandAbility>> COMMAND = ABILITIES.register("command",
            () -> new AbilityCore<>(new ResourceLocation("mineminenomi", "command"), AbilityCategory.DEVIL_FRUITS, CommandAbility::new));
    public static final RegistryObject<AbilityCore<GreatCageAbility>> GREAT_CAGE = ABILITIES.register("great_cage",
            () -> new AbilityCore<>(new ResourceLocation("mineminenomi", "great_cage"), AbilityCategory.DEVIL_FRUITS, GreatCageAbility::new));

    private ModAbilities() {
    }
}
