// Stand-in for Minecraft's ChestBlockEntity: the 27-slot container of a chest or trapped chest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    public ChestBlockEntity(ResourceLocation type, BlockPos pos, BlockState state) {
        super(type, pos, state, 27);
    }
}
