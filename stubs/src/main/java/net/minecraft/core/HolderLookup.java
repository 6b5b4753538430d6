// Stand-in for Minecraft's HolderLookup: registry holders, and the registries a decoder may look them up in.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registry);
    }
}
