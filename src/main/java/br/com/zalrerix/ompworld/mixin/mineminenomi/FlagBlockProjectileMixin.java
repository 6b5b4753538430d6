/*
 * Makes flag blocks ignore projectile hits from the mineminenomi namespace while the server
 * competition gate is on. At the start of m_5581_, the projectile's entity type is looked up in
 * the Forge entity registry. If the id's namespace is exactly "mineminenomi", the hit handling is
 * cancelled. Projectiles from other namespaces, or with no registry id, proceed normally.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.OmpFeatureGates;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.pixelatedw.mineminenomi.blocks.FlagBlock;

@Mixin(value = FlagBlock.class, remap = false)
public abstract class FlagBlockProjectileMixin {
    @Inject(method = "m_5581_", at = @At("HEAD"), cancellable = true)
    private void ompworld$skipMineMineNoMiProjectileHit(
            Level level,
            BlockState state,
            BlockHitResult result,
            Projectile projectile,
            CallbackInfo callback) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        // The gate is checked first, so with competition off the namespace is never tested.
        if (OmpFeatureGates.serverCompetition() && entityId != null && "mineminenomi".equals(entityId.m_135827_())) {
            callback.cancel();
        }
    }
}
