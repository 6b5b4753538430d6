/*
 * Keeps the One Piece generator's own structures option in step with the world-creation screen's
 * generate-structures toggle. After m_267770_ finishes with the new flag, the hook checks whether
 * the dimensions hold a OnePieceChunkGenerator and whether its option already matches. Only when
 * they differ does it pass m_267717_ an updater that rebuilds the generator through withOptions,
 * with structuresEnabled set to the flag.
 */
package br.com.zalrerix.ompworld.mixin.client;

import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {
    @Inject(method = "m_267770_", at = @At("TAIL"), remap = false)
    private void ompworld$syncStructures(boolean generateStructures, CallbackInfo callback) {
        WorldCreationUiState state = (WorldCreationUiState) (Object) this;
        if (!(state.m_267573_().f_243796_().m_246737_() instanceof OnePieceChunkGenerator generator)
                || generator.worldOptions().structuresEnabled() == generateStructures) {
            // Leaving here when the option already matches skips an extra dimensions update when
            // nothing changed.
            return;
        }
        state.m_267717_((RegistryAccess.Frozen registries, WorldDimensions dimensions) -> {
            OnePieceChunkGenerator current = (OnePieceChunkGenerator) dimensions.m_246737_();
            return dimensions.m_246747_(registries, current.withOptions(current.worldOptions().toBuilder()
                    .structuresEnabled(generateStructures)
                    .build()));
        });
    }
}
