// Stand-in for Mine Mine no Mi's FlagBlock: a crew flag block that can be hit by projectiles.
package xyz.pixelatedw.mineminenomi.blocks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class FlagBlock extends Block {
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        if (!level.f_46443_) {
            projectile.m_146870_();
        }
    }
}
