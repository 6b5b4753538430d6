/*
 * Gives a nightmare soldier a texture just before its spawn data is written, so the spawn packet
 * never goes out with a null texture when one can be supplied.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.api.helpers.MobsHelper;
import xyz.pixelatedw.mineminenomi.entities.mobs.abilities.NightmareSoldierEntity;

@Mixin(value = NightmareSoldierEntity.class, remap = false)
public abstract class NightmareSoldierEntityMixin {

    @Shadow
    private ResourceLocation currentTexture;

    @Inject(method = "writeSpawnData", at = @At("HEAD"))
    private void ompworld$ensureTextureBeforeSpawnPacket(FriendlyByteBuf buffer, CallbackInfo ci) {
        // A texture that was already chosen is kept, so only a null field is ever replaced.
        if (this.currentTexture != null) {
            return;
        }

        // With an empty texture array there is nothing to pick, and the field stays null.
        if (MobsHelper.NIGHTMARE_SOLDIER_TEXTURES.length == 0) {
            return;
        }

        // The first entry is used as a fixed fallback instead of a random choice.
        this.currentTexture = MobsHelper.NIGHTMARE_SOLDIER_TEXTURES[0];
    }
}
