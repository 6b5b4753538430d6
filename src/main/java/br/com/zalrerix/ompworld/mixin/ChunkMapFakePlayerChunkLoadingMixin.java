package br.com.zalrerix.ompworld.mixin;

import br.com.zalrerix.ompworld.command.OnePieceFakePlayerCommands;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapFakePlayerChunkLoadingMixin {
    /**
     * Players recognised by OnePieceFakePlayerCommands get true from skipPlayer (m_140329_). Every
     * other player falls through to the original logic. require = 0 keeps this optional.
     */
    @Inject(method = "m_140329_", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void ompworld$skipManagedFakePlayers(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
        if (OnePieceFakePlayerCommands.isOnePieceFakePlayer(player)) {
            callback.setReturnValue(true);
        }
    }
}
