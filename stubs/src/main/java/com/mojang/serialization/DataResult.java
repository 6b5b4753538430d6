// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Results carry no Lifecycle here, unlike DataFixerUpper, where each result also holds one and
 * flatMap combines them.
 */
public final class DataResult<R> {
    private final Optional<R> result;
    private final Optional<PartialResult<R>> error;

    private DataResult(Optional<R> result, Optional<PartialResult<R>> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message, Optional.empty())));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message, Optional.of(partialResult))));
    }

    public Optional<R> result() {
        return result;
    }

    public Optional<PartialResult<R>> error() {
        return error;
    }

    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (result.isPresent()) return result.get();
        String message = error.get().message();
        onError.accept(message);
        if (allowPartial && error.get().partialResult.isPresent()) return error.get().partialResult.get();
        throw new RuntimeException(message);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (result.isPresent()) return success(function.apply(result.get()));
        PartialResult<R> partial = error.get();
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(partial.message, partial.partialResult.map(function))));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (result.isPresent()) return function.apply(result.get());
        PartialResult<R> partial = error.get();
        if (partial.partialResult.isEmpty()) return (DataResult<T>) this;
        DataResult<T> next = function.apply(partial.partialResult.get());
        Supplier<String> message = next.error.isPresent()
                ? () -> partial.message() + "; " + next.error.get().message() : partial.message;
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message,
                next.result.isPresent() ? next.result : next.error.flatMap(e -> e.partialResult))));
    }

    @Override
    public String toString() {
        return result.isPresent() ? "DataResult.Success[" + result.get() + "]" : "DataResult.Error['" + error.get().message() + "']";
    }

    public static final class PartialResult<R> {
        private final Supplier<String> message;
        private final Optional<R> partialResult;

        PartialResult(Supplier<String> message, Optional<R> partialResult) {
            this.message = message;
            this.partialResult = partialResult;
        }

        public String message() {
            return message.get();
        }
    }
}
