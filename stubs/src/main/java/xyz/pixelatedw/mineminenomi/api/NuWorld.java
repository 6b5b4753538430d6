// Stand-in for Mine Mine no Mi's NuWorld: the block changes abilities make, checked against a protection rule.
package xyz.pixelatedw.mineminenomi.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import xyz.pixelatedw.mineminenomi.api.protection.BlockProtectionRule;

public final class NuWorld {
    private NuWorld() {
    }

    public static boolean canPlaceBlock(Level level, double x, double y, double z, BlockState state, int flags, BlockProtectionRule protectionRule) {
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return protectionRule == null || protectionRule.canReplace(level.m_8055_(pos));
    }

    public static boolean setBlockState(Entity entity, BlockPos pos, BlockState state, int flags, BlockProtectionRule protectionRule) {
        return setBlockState(entity.m_9236_(), pos, state, flags, protectionRule);
    }

    public static boolean setBlockState(Level level, BlockPos pos, BlockState state, int flags, BlockProtectionRule protectionRule) {
        if (protectionRule != null && !protectionRule.canReplace(level.m_8055_(pos))) {
            return false;
        }
        return setBlockStateInChunk(level, pos, state, flags);
    }

    public static boolean setBlockStateInChunk(Level level, BlockPos pos, BlockState state, int flags) {
        return level.m_7731_(pos, state, flags);
    }

    public static BlockState swapBlockData(LevelAccessor level, BlockPos pos, BlockState state) {
        BlockState previous = level.m_8055_(pos);
        level.m_7731_(pos, state, 3);
        return previous;
    }
}
