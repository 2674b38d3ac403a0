// Stand-in for Minecraft's PalettedContainer, not the real one: a 16^3 (or 4^3) grid of values, one value until a second is set.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.BitStorage;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final int size;
    /**
     * Holds the cells as a plain Object array, or one shared value until the first differing
     * write; the game packs palette indices into bit storage.
     */
    private Object single;
    private Object[] values;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.size = 1 << strategy.sizeBits * 3;
        this.single = value;
    }

    private Object at(int i) {
        return values == null ? single : values[i];
    }

    private Object[] values() {
        if (values == null) {
            values = new Object[size];
            Arrays.fill(values, single);
        }
        return values;
    }

    /**
     * Ignores the configuration and storage and fills every cell with the palette's first entry,
     * or null if it is empty; the game's constructor keeps the stored indices.
     */
    public PalettedContainer(IdMap<T> registry, Strategy strategy, Configuration<T> configuration, BitStorage storage, List<T> palette) {
        this(registry, palette.isEmpty() ? null : palette.get(0), strategy);
    }

    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            public <O> DataResult<Pair<PalettedContainer<T>, O>> decode(DynamicOps<O> ops, O input) {
                return ops.getMap(input).flatMap(map -> {
                    O paletteInput = map.get("palette");
                    if (paletteInput == null) return DataResult.error(() -> "No palette in " + input);
                    return codec.listOf().parse(ops, paletteInput).flatMap(palette -> {
                        PalettedContainer<T> container = new PalettedContainer<>(registry, palette.isEmpty() ? defaultValue : palette.get(0), strategy);
                        // Data here is a list with one palette index per cell; the game's codec
                        // stores the indices packed into a long array.
                        O data = map.get("data");
                        if (data == null) return DataResult.success(Pair.of(container, input));
                        return ops.getStream(data).flatMap(stream -> {
                            List<Number> indices = stream.map(n -> ops.getNumberValue(n).result().orElse(-1)).toList();
                            if (indices.size() != container.size) return DataResult.error(() -> "Wrong data size: " + indices.size());
                            for (int i = 0; i < indices.size(); i++) {
                                int index = indices.get(i).intValue();
                                if (index < 0 || index >= palette.size()) return DataResult.error(() -> "Palette index out of range: " + index);
                                container.values()[i] = palette.get(index);
                            }
                            return DataResult.success(Pair.of(container, input));
                        });
                    });
                });
            }

            @SuppressWarnings("unchecked")
            public <O> DataResult<O> encode(PalettedContainer<T> container, DynamicOps<O> ops, O prefix) {
                Map<Object, Integer> index = new HashMap<>();
                List<T> palette = (List<T>) (List<?>) container.palette(index);
                return codec.listOf().encodeStart(ops, palette).map(encoded -> {
                    Map<String, O> map = new LinkedHashMap<>();
                    map.put("palette", encoded);
                    if (palette.size() > 1) map.put("data", ops.createList(IntStream.range(0, container.size).mapToObj(i -> ops.createInt(index.get(container.at(i))))));
                    return ops.createMap(map);
                });
            }
        };
    }

    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        Codec<PalettedContainer<T>> rw = codecRW(registry, codec, strategy, defaultValue);
        return rw.flatXmap(container -> DataResult.<PalettedContainerRO<T>>success(container),
                container -> DataResult.success(container instanceof PalettedContainer<T> own ? own : copy(container, registry, strategy)));
    }

    private static <T> PalettedContainer<T> copy(PalettedContainerRO<T> source, IdMap<T> registry, Strategy strategy) {
        PalettedContainer<T> copy = new PalettedContainer<>(registry, source.get(0, 0, 0), strategy);
        int size = 1 << strategy.sizeBits;
        for (int y = 0; y < size; y++) {
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) copy.set(x, y, z, source.get(x, y, z));
            }
        }
        return copy;
    }

    /**
     * Empty here, and getAndSet below takes no lock either; the game's acquire locks the container
     * against use from another thread.
     */
    public void acquire() {
    }

    public void release() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) {
        return (T) at(strategy.getIndex(x, y, z));
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = strategy.getIndex(x, y, z);
        T old = (T) at(i);
        if (values != null || old != value) values()[i] = value;
        return old;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return getAndSet(x, y, z, value);
    }

    public void set(int x, int y, int z, T value) {
        int i = strategy.getIndex(x, y, z);
        if (values != null || at(i) != value) values()[i] = value;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        for (int i = 0; i < (values == null ? 1 : size); i++) {
            if (predicate.test((T) at(i))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getAll(Consumer<T> consumer) {
        for (int i = 0; i < size; i++) consumer.accept((T) at(i));
    }

    @SuppressWarnings("unchecked")
    public void count(CountConsumer<T> counter) {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) counts.merge(at(i), 1, Integer::sum);
        counts.forEach((v, n) -> counter.accept((T) v, n));
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(registry, get(0, 0, 0), strategy);
    }

    private List<Object> palette(Map<Object, Integer> index) {
        List<Object> palette = new ArrayList<>();
        for (int i = 0; i < (values == null ? 1 : size); i++) {
            if (index.putIfAbsent(at(i), palette.size()) == null) palette.add(at(i));
        }
        return palette;
    }

    /**
     * Writes the palette size, each palette id and one short per cell; the game writes a
     * bits-per-entry byte, a palette and packed longs, so the two formats don't match.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void write(FriendlyByteBuf buffer) {
        Map<Object, Integer> index = new HashMap<>();
        List<Object> palette = palette(index);
        buffer.writeVarInt(palette.size());
        for (Object v : palette) buffer.writeVarInt(registry.getId((T) v));
        for (int i = 0; i < size; i++) buffer.writeShort(index.get(at(i)));
    }

    public void read(FriendlyByteBuf buffer) {
        Object[] palette = new Object[buffer.readVarInt()];
        for (int i = 0; i < palette.length; i++) palette[i] = registry.byId(buffer.readVarInt());
        values = null;
        single = palette.length == 0 ? null : palette[0];
        for (int i = 0; i < size; i++) {
            Object v = palette[buffer.readShort()];
            if (values != null || v != single) values()[i] = v;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getSerializedSize() {
        List<Object> palette = palette(new HashMap<>());
        int bytes = varIntSize(palette.size()) + 2 * size;
        for (Object v : palette) bytes += varIntSize(registry.getId((T) v));
        return bytes;
    }

    private static int varIntSize(int value) {
        int n = 1;
        while ((value & -128) != 0) {
            value >>>= 7;
            n++;
        }
        return n;
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }

    public record Configuration<T>(int bits) {
    }

    record Data<T>(Configuration<T> configuration, BitStorage storage, Palette<T> palette) {
        /**
         * Always zero here; the game's version counts the bits byte, the palette and the packed
         * data.
         */
        public int getSerializedSize() {
            return 0;
        }
    }

    public static class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(4);
        public static final Strategy SECTION_BIOMES = new Strategy(2);
        private final int sizeBits;

        private Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }

        /**
         * Keeps the bits as given; the game's version picks a palette kind and may change the
         * bits.
         */
        public <A> Configuration<A> getConfiguration(IdMap<A> registry, int bits) {
            return new Configuration<>(bits);
        }
    }
}
