// Stand-in for Forge's ForgeMod: the fluid types Forge registers for vanilla fluids.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers water as soon as this class loads, not during Forge's registry event.
 */
public class ForgeMod {
    public static final RegistryObject<FluidType> WATER_TYPE = fluidType("water");

    private static RegistryObject<FluidType> fluidType(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ForgeRegistries.FLUID_TYPES.register(id, new FluidType("block.minecraft." + name));
        return RegistryObject.create(id, ForgeRegistries.FLUID_TYPES);
    }
}
