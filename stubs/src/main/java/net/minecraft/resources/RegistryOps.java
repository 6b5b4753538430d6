// Stand-in for Minecraft's RegistryOps: a DynamicOps that also finds registry entries while it decodes.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;

/**
 * Only building and reading values is forwarded; Minecraft's version also answers registry owner
 * and getter lookups for codecs.
 */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public static <E, O> RecordCodecBuilder<E, Holder.Reference<O>> m_254866_(ResourceKey<O> key) {
        return RecordCodecBuilder.fromOps(ops -> {
            if (!(ops instanceof RegistryOps<?> registryOps)) return DataResult.error(() -> "Not a registry ops");
            try {
                return DataResult.success(registryOps.lookup.<O>m_255025_(ResourceKey.m_135788_(key.m_211136_())).m_255043_(key));
            } catch (IllegalStateException missing) {
                return DataResult.error(() -> "Can't find element " + key);
            }
        });
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createList(Stream<T> input) {
        return delegate.createList(input);
    }

    @Override
    public T createMap(Map<T, T> map) {
        return delegate.createMap(map);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public DataResult<Stream<Map.Entry<T, T>>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps, input);
    }
}
