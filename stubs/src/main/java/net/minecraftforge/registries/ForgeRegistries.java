// Stand-in for Forge's ForgeRegistries: the live registries of items, blocks and entity types.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.getOrCreate(new ResourceLocation("minecraft", "block"));
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.getOrCreate(Registries.f_256913_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.getOrCreate(new ResourceLocation("minecraft", "entity_type"));
    /**
     * A plain registry here, whereas Forge gives fluid types as a Supplier of a registry it makes
     * at startup.
     */
    public static final IForgeRegistry<FluidType> FLUID_TYPES = RegistryManager.getOrCreate(new ResourceLocation("forge", "fluid_type"));
}
