// Stand-in for DataFixerUpper's Products: the fields a record codec builder groups, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class Products {
    private Products() {
    }

    public static final class P6<F, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<?, T1> t1;
        private final RecordCodecBuilder<?, T2> t2;
        private final RecordCodecBuilder<?, T3> t3;
        private final RecordCodecBuilder<?, T4> t4;
        private final RecordCodecBuilder<?, T5> t5;
        private final RecordCodecBuilder<?, T6> t6;

        public P6(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
        }

        /**
         * The instance argument is ignored and the fields are decoded from the ops alone, unlike
         * DataFixerUpper, where apply combines them through that instance.
         */
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.fromOps(ops -> t1.decode(ops).flatMap(a -> t2.decode(ops).flatMap(b -> t3.decode(ops)
                    .flatMap(c -> t4.decode(ops).flatMap(d -> t5.decode(ops).flatMap(e -> t6.decode(ops)
                            .map(f -> function.apply(a, b, c, d, e, f))))))));
        }
    }
}
