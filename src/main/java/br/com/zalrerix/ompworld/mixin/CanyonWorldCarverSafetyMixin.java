/*
 * Guards canyon carving against a width smoothness of zero or less. Inside m_224808_, the bound
 * passed to RandomSource.m_188503_ is replaced by 1 whenever it is not positive, and positive
 * values pass through unchanged. For example, a bound of 0 becomes 1, so the call gets a valid
 * bound instead of failing.
 */
package br.com.zalrerix.ompworld.mixin;

import br.com.zalrerix.ompworld.OmpWorld;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(CanyonWorldCarver.class)
public abstract class CanyonWorldCarverSafetyMixin {
    /**
     * Shared by every thread that runs this hook, so the warning is written at most once per run,
     * however many canyons hit a bad value.
     */
    private static final AtomicBoolean INVALID_WIDTH_LOGGED = new AtomicBoolean();

    /**
     * require = 0 lets the mixin apply without error when initWidthFactors (m_224808_) or the
     * nextInt (m_188503_) call is absent.
     */
    @ModifyArg(
            method = "m_224808_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;m_188503_(I)I"),
            index = 0,
            require = 0,
            remap = false
    )
    private int ompworld$clampWidthSmoothness(int bound) {
        if (bound > 0) {
            return bound;
        }
        if (INVALID_WIDTH_LOGGED.compareAndSet(false, true)) {
            OmpWorld.LOGGER.warn(
                    "Corrected invalid canyon width_smoothness={} to 1; preventing nextInt(0) during chunk generation.",
                    bound);
        }
        return 1;
    }
}
