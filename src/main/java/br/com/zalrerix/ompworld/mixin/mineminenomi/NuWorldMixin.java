/*
 * Guards the static block-changing helpers of NuWorld by running a check before each one's body.
 * Each hook hands the level and target position to
 * ProtectedSkillEffectGuard.shouldBlockSkillEffect. When that returns true, the hook sets the
 * return value, and the original method is skipped. The boolean helpers then report false, and
 * swapBlockData reports null. When the guard returns false, or the hook cannot get a Level, the
 * original method runs unchanged.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.claim.ProtectedSkillEffectGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.api.NuWorld;
import xyz.pixelatedw.mineminenomi.api.protection.BlockProtectionRule;

@Mixin(value = NuWorld.class, remap = false)
public abstract class NuWorldMixin {

    /**
     * This hook runs before any of canPlaceBlock's own checks, so a guarded position is refused
     * even if the protection rule would allow it.
     */
    @Inject(method = "canPlaceBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$blockAbilityCanPlace(Level level, double x, double y, double z, BlockState state, int flags, BlockProtectionRule protectionRule, CallbackInfoReturnable<Boolean> cir) {
        // The double coordinates are turned into a BlockPos here, so the guard sees the block
        // containing the point.
        if (ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, BlockPos.m_274561_(x, y, z))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "setBlockState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;ILxyz/pixelatedw/mineminenomi/api/protection/BlockProtectionRule;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$blockAbilityEntitySetBlock(Entity entity, BlockPos pos, BlockState state, int flags, BlockProtectionRule protectionRule, CallbackInfoReturnable<Boolean> cir) {
        // A null entity gives no level to check, so the call falls through to the original method
        // instead of failing here.
        if (entity != null && ProtectedSkillEffectGuard.shouldBlockSkillEffect(entity.m_9236_(), pos)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "setBlockState(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;ILxyz/pixelatedw/mineminenomi/api/protection/BlockProtectionRule;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$blockAbilityLevelSetBlock(Level level, BlockPos pos, BlockState state, int flags, BlockProtectionRule protectionRule, CallbackInfoReturnable<Boolean> cir) {
        // Same guard as the entity overload, but the level is passed in directly, so no null check
        // on an entity is needed.
        if (ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, pos)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "setBlockStateInChunk", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$blockAbilitySetBlockInChunk(Level level, BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> cir) {
        // This covers the chunk-level write path, so changes made through it are guarded just like
        // those made through setBlockState.
        if (ProtectedSkillEffectGuard.shouldBlockSkillEffect(level, pos)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "swapBlockData", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ompworld$blockAbilitySwapBlock(LevelAccessor level, BlockPos pos, BlockState state, CallbackInfoReturnable<BlockState> cir) {
        // Only a full Level can be passed to the guard, so any other LevelAccessor skips the check
        // and the original swap proceeds.
        if (level instanceof Level realLevel && ProtectedSkillEffectGuard.shouldBlockSkillEffect(realLevel, pos)) {
            // Null takes the place of the BlockState the swap would return, so callers must accept
            // a null result.
            cir.setReturnValue(null);
        }
    }
}
