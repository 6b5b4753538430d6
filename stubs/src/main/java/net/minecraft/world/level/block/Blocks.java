// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its generator name, registered under their minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only nineteen vanilla blocks into ForgeRegistries.BLOCKS. Water and lava are plain
 * blocks carrying a fluid rather than liquid blocks. bootstrap has an empty body, so calling it
 * only forces the static fields above to register.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(false, Fluids.f_76191_, null));
    public static final Block f_50069_ = register("stone", new Block());
    public static final Block f_50440_ = register("grass_block", new Block());
    public static final Block f_50493_ = register("dirt", new Block());
    public static final Block f_49992_ = register("sand", new Block());
    public static final Block f_50752_ = register("bedrock", new Block());
    public static final Block f_49990_ = register("water", new Block(false, Fluids.f_76193_, null));
    public static final Block f_49991_ = register("lava", new Block(false, Fluids.f_76195_, null));
    public static final Block f_50083_ = register("fire", new Block(false, Fluids.f_76191_, null));
    public static final Block f_50084_ = register("soul_fire", new Block(false, Fluids.f_76191_, null));
    public static final Block f_50128_ = register("cactus", new Block());
    public static final Block f_50450_ = register("magma_block", new Block());
    public static final Block f_50683_ = register("campfire", new Block());
    public static final Block f_50684_ = register("soul_campfire", new Block());
    public static final Block f_152499_ = register("powder_snow", new Block(false, Fluids.f_76191_, null));
    public static final Block f_50705_ = register("smooth_stone", new Block());
    public static final Block f_50087_ = register("chest", new Block(true, Fluids.f_76191_,
            (pos, state) -> new ChestBlockEntity(new ResourceLocation("minecraft", "chest"), pos, state)));
    public static final Block f_50325_ = register("trapped_chest", new Block(true, Fluids.f_76191_,
            (pos, state) -> new ChestBlockEntity(new ResourceLocation("minecraft", "trapped_chest"), pos, state)));
    public static final Block f_50618_ = register("barrel", new Block(true, Fluids.f_76191_, BarrelBlockEntity::new));

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", path), block);
        return block;
    }
}
