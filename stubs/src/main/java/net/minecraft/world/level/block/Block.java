// Stand-in for Minecraft's Block: a block kind with its single default state, collision and fluid.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each block has a single state, so m_152465_ ignores its argument and returns that state, where
 * Minecraft copies the matching properties. m_6227_ also unpacks the loot of any container block
 * entity on the server side, where Minecraft's base Block just returns PASS.
 */
public class Block {
    public static final List<BlockState> f_49791_ = new ArrayList<>();

    private final boolean collides;
    private final Fluid fluid;
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private final BlockState defaultState;

    public Block() {
        this(true, Fluids.f_76191_, null);
    }

    protected Block(boolean collides, Fluid fluid, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        this.collides = collides;
        this.fluid = fluid;
        this.blockEntity = blockEntity;
        this.defaultState = new BlockState(this);
        synchronized (f_49791_) {
            f_49791_.add(defaultState);
        }
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public BlockState m_152465_(BlockState other) {
        return defaultState;
    }

    public boolean hasCollision() {
        return collides;
    }

    public Fluid fluid() {
        return fluid;
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            if (!level.f_46443_) container.unpackLootTable(player);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
