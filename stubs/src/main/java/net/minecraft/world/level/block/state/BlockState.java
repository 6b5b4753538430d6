// Stand-in for Minecraft's BlockState: a block placed in the world (stand-in blocks have one state each).
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each block has one state, so comparison is by block, and the codec writes and reads only Name,
 * ignoring any Properties Minecraft stores. Collision shapes are either a full cube or empty, and
 * every face of a colliding block counts as sturdy, where Minecraft takes both from each block's
 * own shape.
 */
public final class BlockState {
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Blocks.bootstrap();
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.block);
            if (id == null) return DataResult.error(() -> "Unregistered block " + state.block);
            return DataResult.success(ops.createMap(Map.of(ops.createString("Name"), ops.createString(id.toString()))));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            Optional<String> name = ops.getMapValues(input).result().flatMap(entries -> entries
                    .filter(entry -> ops.getStringValue(entry.getKey()).result().filter("Name"::equals).isPresent())
                    .findFirst()).flatMap(entry -> ops.getStringValue(entry.getValue()).result());
            if (name.isEmpty()) return DataResult.error(() -> "Block state without Name: " + input);
            ResourceLocation id = new ResourceLocation(name.get());
            Blocks.bootstrap();
            Block block = ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
            if (block == null) return DataResult.error(() -> "Unknown block " + id);
            return DataResult.success(block.m_49966_());
        }
    };

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public FluidState m_60819_() {
        return block.fluid().defaultFluidState();
    }

    public boolean m_280555_() {
        return block.hasCollision();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.hasCollision();
    }

    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
