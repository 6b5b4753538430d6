// Stand-in for DataFixerUpper's RecordCodecBuilder: a map codec built from fields. The stand-in's fields take
// their values from the DynamicOps they are read with (registry elements through RegistryOps) and write nothing.
package com.mojang.serialization.codecs;

import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class RecordCodecBuilder<O, F> {
    private final Function<DynamicOps<?>, DataResult<F>> decoder;

    private RecordCodecBuilder(Function<DynamicOps<?>, DataResult<F>> decoder) {
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> fromOps(Function<DynamicOps<?>, DataResult<F>> decoder) {
        return new RecordCodecBuilder<>(decoder);
    }

    public DataResult<F> decode(DynamicOps<?> ops) {
        return decoder.apply(ops);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O input) {
                return DataResult.success(ops.emptyMap());
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                // The entries are only checked to form a map and are otherwise unused, unlike
                // DataFixerUpper, which reads each field from the input by its key.
                return ops.getMapValues(input).flatMap(entries -> record.decode(ops));
            }
        };
    }

    public interface Mu<O> {
    }

    public static final class Instance<O> {
        public <T1, T2, T3, T4, T5, T6> Products.P6<Mu<O>, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }
    }
}
