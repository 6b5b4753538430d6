// Stand-in for Forge's RegisterEvent: mod-bus event fired once per registry to let mods add entries.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceLocation getRegistryName() {
        return registry.getRegistryName();
    }
}
