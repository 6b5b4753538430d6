// Stand-in for Forge's RegistryManager: every live registry by name, including ones Forge has no field for.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegistryManager {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> getOrCreate(ResourceLocation name) {
        return (ForgeRegistry<T>) REGISTRIES.computeIfAbsent(name, ForgeRegistry::new);
    }

    public static <T> ForgeRegistry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        return getOrCreate(key.m_135782_());
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> get(ResourceLocation name) {
        return (ForgeRegistry<T>) REGISTRIES.get(name);
    }

    public static synchronized List<ForgeRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }

    public static void fireRegistration(IEventBus modBus) {
        // Events go out in the order the registries were first requested, whereas Forge posts them
        // in a fixed order with blocks before items.
        for (ForgeRegistry<?> registry : all()) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
