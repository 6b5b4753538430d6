/*
 * Swaps the doriki limit that EntityStatsBase reads from ServerConfig for one computed per owner.
 * On the server, a ServerPlayer in a One Piece world gets MineMineNoMiBridge.effectiveDorikiLimit.
 * serializeNBT writes that value under CAP_TAG so copies held without a server player can read it
 * back; for any other owner the tag is removed. While saved doriki is being restored, a temporary
 * limit built from the player's pending dominion doriki takes precedence.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandDominionBonusData;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.integration.NativeStatsCapPolicy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsBase;

@Mixin(value = EntityStatsBase.class, remap = false)
public abstract class EntityStatsBaseMixin {

    /**
     * The owner may be null; each check below handles a missing owner.
     */
    @Shadow
    private LivingEntity owner;

    /**
     * Validated limit read from NBT for owners that are not server players (either no owner, or
     * one whose level sets f_46443_); 0 means none was received.
     */
    @Unique
    private int ompworld$synchronizedDorikiLimit;

    /**
     * Nonzero only while the redirected setDoriki in deserializeNBT runs; it is reset in that
     * method's finally block.
     */
    @Unique
    private int ompworld$loadingDorikiLimit;

    @Inject(method = "serializeNBT()Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), remap = false)
    private void ompworld$writeAuthorizedCap(CallbackInfoReturnable<CompoundTag> cir) {
        CompoundTag nbt = cir.getReturnValue();
        if (this.owner instanceof ServerPlayer player
                && IslandAccess.isOnePieceWorld(player.m_284548_())) {
            nbt.m_128405_(NativeStatsCapPolicy.CAP_TAG, MineMineNoMiBridge.effectiveDorikiLimit(player));
        } else {
            nbt.m_128473_(NativeStatsCapPolicy.CAP_TAG);
        }
    }

    @Inject(method = "deserializeNBT(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), remap = false)
    private void ompworld$readAuthorizedCap(CompoundTag nbt, CallbackInfo callback) {
        // This runs before the method body, so the cached limit is ready when deserializeNBT calls
        // setDoriki; server-side owners get 0 and never use it.
        this.ompworld$synchronizedDorikiLimit = !(this.owner instanceof ServerPlayer)
                && (this.owner == null || this.owner.m_9236_().f_46443_)
                ? NativeStatsCapPolicy.validatedLimit(nbt, MineMineNoMiBridge.baseDorikiLimit())
                : 0;
    }

    @Redirect(
            method = "deserializeNBT(Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At(value = "INVOKE", target = "Lxyz/pixelatedw/mineminenomi/data/entity/stats/EntityStatsBase;setDoriki(D)V"),
            remap = false
    )
    private void ompworld$restoreSavedDoriki(EntityStatsBase stats, double doriki) {
        if (this.owner instanceof ServerPlayer player
                && IslandAccess.isOnePieceWorld(player.m_284548_())) {
            IslandDominionBonusData state = IslandDominionBonusData.get(player.m_284548_());
            double pendingDoriki = state.pendingDoriki(player.m_20148_());
            this.ompworld$loadingDorikiLimit = NativeStatsCapPolicy.limitWhileRestoring(
                    MineMineNoMiBridge.effectiveDorikiLimit(player), pendingDoriki);
        }
        // The reset in finally keeps a temporary limit from outliving this call even if setDoriki
        // throws, so later alterDoriki calls use the normal limit.
        try {
            stats.setDoriki(doriki);
        } finally {
            this.ompworld$loadingDorikiLimit = 0;
        }
    }

    @Redirect(
            method = { "alterDoriki", "setDoriki" },
            at = @At(value = "INVOKE",
                    target = "Lxyz/pixelatedw/mineminenomi/config/ServerConfig;getDorikiLimit()I"),
            remap = false
    )
    private int ompworld$effectiveDorikiLimit() {
        // Limits are checked in this order: restore limit, live server-player limit, synchronized
        // limit, then the base limit. For example, with a loading limit of 0, a client-side player
        // as owner and a synchronized limit of 5000, this returns 5000.
        if (this.ompworld$loadingDorikiLimit > 0) {
            return this.ompworld$loadingDorikiLimit;
        }
        if (this.owner instanceof ServerPlayer player
                && IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return MineMineNoMiBridge.effectiveDorikiLimit(player);
        }
        if (this.ompworld$synchronizedDorikiLimit > 0
                && !(this.owner instanceof ServerPlayer)
                && (this.owner == null || this.owner.m_9236_().f_46443_)) {
            return this.ompworld$synchronizedDorikiLimit;
        }
        return MineMineNoMiBridge.baseDorikiLimit();
    }
}
