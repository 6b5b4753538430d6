// Stand-in for Forge's DeferredRegister: collects a mod's entries and adds them when its registry's RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(RegistryManager.getOrCreate(key), modid);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(RegistryManager.getOrCreate(registry.getRegistryName()), modid);
    }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = RegistryObject.create(new ResourceLocation(modid, name), registry);
        // Registering a name twice quietly replaces its earlier supplier here, whereas Forge's
        // DeferredRegister throws IllegalArgumentException for the duplicate; this method also
        // accepts names added after registration has run, which Forge refuses.
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    public synchronized Collection<RegistryObject<? extends T>> getEntries() {
        return new ArrayList<>(entries.keySet());
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryName().equals(registry.getRegistryName())) {
            return;
        }
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            ResourceLocation id = entry.getKey().getId();
            if (!registry.containsKey(id)) {
                registry.register(id, entry.getValue().get());
            }
        }
    }
}
