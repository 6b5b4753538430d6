// Stand-in for Forge's ForgeRegistry: an ordered id-to-value map with the reverse lookup.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("Null key or value registering into " + name + ": " + key);
        }
        V existing = byId.get(key);
        if (existing == value) {
            return;
        }
        if (existing != null) {
            throw new IllegalStateException("Duplicate id " + key + " in registry " + name);
        }
        ResourceLocation otherKey = byValue.get(value);
        if (otherKey != null) {
            throw new IllegalStateException("Value registered twice in " + name + ": " + otherKey + " and " + key);
        }
        byId.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public void register(String key, V value) {
        // A key with no namespace gets minecraft here, whereas Forge adds the namespace of the mod
        // being loaded.
        register(new ResourceLocation(key), value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byId.containsKey(key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        // An unknown id gives null here, whereas Forge gives the registry's default value, such as
        // air for items.
        return byId.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        return List.copyOf(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
