// Stand-in for Minecraft's MappedRegistry: a Registry backed by an insertion-ordered map.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, T> values = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * This registry never freezes, unlike Minecraft's MappedRegistry, which rejects registration
     * once frozen. Only a repeated key is refused here.
     */
    public T register(ResourceKey<T> key, T value) {
        if (values.putIfAbsent(key, value) != null) throw new IllegalStateException("Duplicate registration " + key);
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_6246_(ResourceKey<T> key) {
        return values.get(key);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        for (Map.Entry<ResourceKey<T>, T> entry : values.entrySet()) {
            if (entry.getValue() == value) return entry.getKey().m_135782_();
        }
        return null;
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + " (" + values.size() + ")]";
    }
}
