// Stand-in for Mojang DataFixerUpper's Codec, not the real one: decodes and encodes values through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = primitive(0, n -> ((Number) n).intValue());
    Codec<Boolean> BOOL = primitive(1, b -> (Boolean) b);
    Codec<String> STRING = primitive(2, s -> (String) s);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }

    default <S> Codec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of(s, p.getSecond())));
            }

            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = self.parse(ops, element);
                        // Stops at the first element that fails and keeps no partial list;
                        // DataFixerUpper's list codec decodes every element and returns the good
                        // ones alongside the joined errors.
                        if (r instanceof DataResult.Error<A> e) return DataResult.error(e.messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), input));
                });
            }

            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    // Likewise stops at the first element that fails to encode, where
                    // DataFixerUpper encodes them all and gathers the errors.
                    if (r instanceof DataResult.Error<T> e) return e;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> keyCodec = this;
        return new Codec<>() {
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T key = map.remove(typeKey);
                    if (key == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return keyCodec.parse(ops, key).flatMap(k -> codec.apply(k).decode(ops, map).<Pair<E, T>>map(e -> Pair.of(e, input)));
                });
            }

            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A key = type.apply(input);
                MapCodec<E> valueCodec = (MapCodec<E>) codec.apply(key);
                return keyCodec.encodeStart(ops, key).flatMap(k -> {
                    Map<String, T> map = new LinkedHashMap<>();
                    map.put(typeKey, k);
                    return valueCodec.encode(input, ops, map);
                }).map(ops::createMap);
            }
        };
    }

    static <E> Codec<E> stringResolver(Function<E, String> toString, Function<String, E> fromString) {
        return STRING.flatXmap(name -> {
            E e = fromString.apply(name);
            return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element name: " + name);
        }, e -> {
            String name = toString.apply(e);
            return name != null ? DataResult.success(name) : DataResult.error(() -> "Element with unknown name: " + e);
        });
    }

    private static <V> Codec<V> primitive(int kind, Function<Object, V> cast) {
        return new Codec<>() {
            public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<?> r = kind == 0 ? ops.getNumberValue(input) : kind == 1 ? ops.getBooleanValue(input) : ops.getStringValue(input);
                return r.map(v -> Pair.of(cast.apply(v), ops.empty()));
            }

            public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(kind == 0 ? ops.createNumeric((Number) input) : kind == 1 ? ops.createBoolean((Boolean) input) : ops.createString((String) input));
            }
        };
    }
}
