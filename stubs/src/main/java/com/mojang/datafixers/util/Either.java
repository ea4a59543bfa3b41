// Stand-in for the host's DataFixerUpper library: a value that is one of two types.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    /**
     * DataFixerUpper's Either also has mapLeft, mapRight, ifLeft, ifRight, swap and other helpers,
     * but this stub offers only left, right and map.
     */
    public abstract <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight);

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }

        @Override
        public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
            return onLeft.apply(value);
        }

        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> l && Objects.equals(l.value, value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }

        @Override
        public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
            return onRight.apply(value);
        }

        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> r && Objects.equals(r.value, value); }
        @Override public int hashCode() { return Objects.hashCode(value) * 31 + 1; }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
