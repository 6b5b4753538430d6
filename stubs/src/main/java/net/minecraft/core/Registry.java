// Stand-in for Minecraft's Registry: values of one kind by ResourceKey.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    T m_6246_(ResourceKey<T> key);
}
