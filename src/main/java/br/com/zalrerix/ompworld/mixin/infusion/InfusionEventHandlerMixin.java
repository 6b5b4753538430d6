/*
 * Adds a server-rule veto to another mod's infusion of a fruit into a weapon. The target is named
 * as a string and marked @Pseudo, so the hook is not required to apply when that class is absent.
 * At the start of infuse, if OmpFeatureGates.mmnmServerRules() is on and
 * InfusionCompatibility.canInfuse rejects the fruit id for that level, the whole infusion is
 * cancelled.
 */
package br.com.zalrerix.ompworld.mixin.infusion;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.fruit.InfusionCompatibility;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.blitz.infusion.handlers.InfusionEventHandler", remap = false)
public abstract class InfusionEventHandlerMixin {
    @Inject(method = "infuse", at = @At("HEAD"), cancellable = true)
    private static void ompworld$protectUniqueFruit(ServerLevel level, ItemEntity weapon, ItemEntity fruitItem,
                                                    ResourceLocation fruit, CallbackInfo callback) {
        if (OmpFeatureGates.mmnmServerRules() && !InfusionCompatibility.canInfuse(level, fruit)) {
            callback.cancel();
        }
    }
}
