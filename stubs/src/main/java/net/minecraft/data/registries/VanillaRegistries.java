// Stand-in for Minecraft's VanillaRegistries: the built-in worldgen registries; here the biomes that Biomes names.
package net.minecraft.data.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class VanillaRegistries {
    public static HolderLookup.Provider m_255371_() {
        Map<ResourceKey<?>, Holder.Reference<?>> biomes = new LinkedHashMap<>();
        for (ResourceKey<Biome> key : List.of(Biomes.f_48174_, Biomes.f_48202_, Biomes.f_48203_, Biomes.f_48222_, Biomes.f_186761_, Biomes.f_48159_)) {
            biomes.put(key, new Holder.Reference<>(key, new Biome()));
        }
        return new HolderLookup.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup.RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registry) {
                // Only the biome registry with these six biomes exists here. Minecraft's built-in
                // lookup holds every worldgen registry, so lookups that work there throw here.
                if ((Object) registry != Registries.f_256952_) throw new IllegalStateException("Missing registry: " + registry);
                return key -> {
                    Holder.Reference<?> holder = biomes.get(key);
                    if (holder == null) throw new IllegalStateException("Missing element " + key);
                    return (Holder.Reference<T>) holder;
                };
            }
        };
    }
}
