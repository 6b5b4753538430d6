// Stand-in for Minecraft's Registry: values of one kind by ResourceKey.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    T m_6246_(ResourceKey<T> key);

    ResourceLocation m_7981_(T value);
}
