// Stand-in for Minecraft's BarrelBlockEntity: the 27-slot container of a barrel.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(new ResourceLocation("minecraft", "barrel"), pos, state, 27);
    }
}
