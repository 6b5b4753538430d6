// Stand-in for Minecraft's MobEffects: the vanilla effects the code applies, registered under their minecraft: ids.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryManager;

public class MobEffects {
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5a6c81));
    public static final MobEffect f_19593_ = register("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88a3be));

    private static MobEffect register(String id, MobEffect effect) {
        RegistryManager.<MobEffect>getOrCreate(new ResourceLocation("minecraft", "mob_effect")).register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }
}
