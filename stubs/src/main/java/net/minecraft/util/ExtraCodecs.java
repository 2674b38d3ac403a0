// Stand-in for Minecraft's ExtraCodecs, not the real one: a few codec builders.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    public static <E> Codec<E> orCompressed(Codec<E> normal, Codec<E> compressed) {
        return new Codec<>() {
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return (ops.compressMaps() ? compressed : normal).decode(ops, input);
            }

            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                return (ops.compressMaps() ? compressed : normal).encode(input, ops, prefix);
            }
        };
    }

    public static <E> Codec<E> idResolverCodec(ToIntFunction<E> toId, IntFunction<E> fromId, int notFound) {
        return Codec.INT.flatXmap(id -> {
            E e = fromId.apply(id);
            return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element id: " + id);
        }, e -> {
            int id = toId.applyAsInt(e);
            return id != notFound ? DataResult.success(id) : DataResult.error(() -> "Element with unknown id: " + e);
        });
    }
}
