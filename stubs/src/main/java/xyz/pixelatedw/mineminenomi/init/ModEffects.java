// Stand-in for Mine Mine no Mi's ModEffects: the mob effects the addon checks, registered under mineminenomi: ids.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers one beneficial effect whose anonymous MobEffect body is empty, so it adds no
 * behaviour.
 */
public final class ModEffects {
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT_REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "mob_effect"));
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(MOB_EFFECT_REGISTRY, "mineminenomi");

    public static final RegistryObject<MobEffect> BUBBLY_CORAL = EFFECTS.register("bubbly_coral",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x5FA8D3) {
            });

    private ModEffects() {
    }
}
