// Stand-in for Mojang DataFixerUpper's DataResult, not the real one: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function);

    default <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return flatMap(r -> success(function.apply(r)));
    }

    /**
     * Returns this and never calls onError; DataFixerUpper passes an error's message to onError
     * and turns any partial result into a success.
     */
    default DataResult<R> promotePartial(Consumer<String> onError) {
        return this;
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default R getOrThrow() {
        if (this instanceof Error<R> e) throw new IllegalStateException(e.message());
        return ((Success<R>) this).value();
    }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
            return function.apply(value);
        }
    }

    /**
     * Carries no partial result, unlike DataFixerUpper's error.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        public Optional<R> result() {
            return Optional.empty();
        }

        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @SuppressWarnings("unchecked")
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
            return (DataResult<R2>) this;
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]";
        }
    }
}
