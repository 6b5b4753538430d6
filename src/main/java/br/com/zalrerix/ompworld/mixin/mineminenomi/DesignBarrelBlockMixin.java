/*
 * In worlds driven by OnePieceChunkGenerator, a DesignBarrelBlock is converted on first use. The
 * block is swapped for the Lootr replacement, or for Blocks.f_50618_ when there is none or the
 * position is refused. The new container gets the supplies loot table, and the interaction is then
 * passed on to the new state. Placement is rewritten as well, so newly placed design barrels come
 * out as Blocks.f_50618_. Client levels and other generators keep the block's own behaviour.
 */
package br.com.zalrerix.ompworld.mixin.mineminenomi;

import br.com.zalrerix.ompworld.loot.ImportedBarrelLoot;
import br.com.zalrerix.ompworld.loot.LootrBarrels;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.blocks.DesignBarrelBlock;

@Mixin(value = DesignBarrelBlock.class, remap = false)
public abstract class DesignBarrelBlockMixin {

    @Inject(method = { "m_6227_", "use" }, at = @At("HEAD"), cancellable = true)
    private void ompworld$openOldBarrel(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> callback) {
        if (!(level instanceof ServerLevel serverLevel)
                || !(serverLevel.m_7726_().m_8481_() instanceof OnePieceChunkGenerator)) {
            return;
        }

        Block barrelBlock = LootrBarrels.replacement(serverLevel);
        if (barrelBlock == null || !LootrBarrels.allowedPosition(serverLevel, pos)) {
            barrelBlock = Blocks.f_50618_;
        }
        BlockState barrel = barrelBlock.m_152465_(state);
        // Flag 3 updates neighbours and sends the change to clients; if the set fails, the
        // original use runs on the unchanged block.
        if (!level.m_7731_(pos, barrel, 3)) {
            return;
        }

        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            // The seed comes from the level's random source, so each converted barrel rolls its
            // own loot.
            container.m_59626_(ImportedBarrelLoot.SUPPLIES, level.f_46441_.m_188505_());
            container.m_6596_();
        }
        // Setting the return value cancels the design barrel's own use; the click is replayed on
        // the new state instead.
        callback.setReturnValue(barrel.m_60664_(level, player, hand, hit));
    }

    @Inject(method = { "m_5573_", "getStateForPlacement" }, at = @At("RETURN"), cancellable = true)
    private void ompworld$placeEmptyBarrel(
            BlockPlaceContext context,
            CallbackInfoReturnable<BlockState> callback) {
        // A null state means the original method refused placement, and it is left as null.
        if (context.m_43725_() instanceof ServerLevel level
                && level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator
                && callback.getReturnValue() != null) {
            callback.setReturnValue(Blocks.f_50618_.m_152465_(callback.getReturnValue()));
        }
    }
}
