/*
 * Guards sub-race navigation in the character creator. increaseSubRace, decreaseSubRace and
 * updateSubRaceSelection are each cancelled at their start when the shadowed subRaces array is
 * null or empty, so their bodies never run with no sub-race to pick.
 */
package br.com.zalrerix.ompworld.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Race;
import xyz.pixelatedw.mineminenomi.ui.screens.CharacterCreatorScreen;

@Mixin(value = CharacterCreatorScreen.class, remap = false)
public abstract class CharacterCreatorScreenMixin {
    /**
     * Only read here, straight from the screen instance, and never written.
     */
    @Shadow(remap = false)
    private Race[] subRaces;

    @Inject(method = {"increaseSubRace", "decreaseSubRace", "updateSubRaceSelection"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void ompworld$skipMissingSubRaces(CallbackInfo ci) {
        if (this.subRaces == null || this.subRaces.length == 0) {
            ci.cancel();
        }
    }
}
