// Stand-in for Mojang DataFixerUpper's Pair, not the real one: two values.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
