/*
 * Stops MMNM's level tick handler from running on a server-side level once no server is running,
 * by cancelling onLevelTick at its head.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.handlers.WorldEventHandler;

@Mixin(value = WorldEventHandler.class, remap = false)
public abstract class WorldEventHandlerMixin {

    @Inject(method = "onLevelTick", at = @At("HEAD"), cancellable = true)
    private static void ompworld$skipTickAfterServerShutdown(TickEvent.LevelTickEvent event, CallbackInfo ci) {
        // Both conditions must hold: levels where m_5776_ is true are never cancelled, and neither
        // is a level while ServerLifecycleHooks still reports a current server.
        if (!event.level.m_5776_() && ServerLifecycleHooks.getCurrentServer() == null) {
            ci.cancel();
        }
    }
}
