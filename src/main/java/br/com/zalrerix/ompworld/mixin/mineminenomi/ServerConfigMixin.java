/*
 * Replaces two MMNM config getters with fixed values while OmpFeatureGates.mmnmServerRules() is
 * true, by setting the return value at the head of each static method so the configured value is
 * never read. When the gate is false, both hooks do nothing and the original getters run.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.config.ServerConfig;

/**
 * Overrides the MMNM doriki and haki experience limits while the MMNM server rules gate is on.
 */
@Mixin(value = ServerConfig.class, remap = false)
public abstract class ServerConfigMixin {

    /**
     * This value is returned by getHakiExpLimit in place of the configured limit; the name marks
     * it as a cap for each haki type.
     */
    private static final int OMP_HAKI_EXP_LIMIT_PER_TYPE = 500;

    @Inject(method = "getDorikiLimit", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$dorikiLimit(CallbackInfoReturnable<Integer> cir) {
        // The gate is checked on every call, not once at load, so each lookup reflects its current
        // result.
        if (OmpFeatureGates.mmnmServerRules()) {
            // Fixed doriki cap while the gate is on.
            cir.setReturnValue(MineMineNoMiBridge.BASE_DORIKI_LIMIT);
        }
    }

    @Inject(method = "getHakiExpLimit", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$hakiExpLimit(CallbackInfoReturnable<Integer> cir) {
        // Unlike the doriki cap, which comes from MineMineNoMiBridge, this limit is the local
        // constant above.
        if (OmpFeatureGates.mmnmServerRules()) {
            cir.setReturnValue(OMP_HAKI_EXP_LIMIT_PER_TYPE);
        }
    }
}
