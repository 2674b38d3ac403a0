// Stand-in for Minecraft's PalettedContainer, not the real one: a 16^3 (or 4^3) grid of values kept in a plain array.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.BitStorage;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final Object[] values;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.values = new Object[1 << strategy.sizeBits * 3];
        Arrays.fill(this.values, value);
    }

    public PalettedContainer(IdMap<T> registry, Strategy strategy, Configuration<T> configuration, BitStorage storage, List<T> palette) {
        this(registry, palette.isEmpty() ? null : palette.get(0), strategy);
    }

    public void acquire() {
    }

    public void release() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) {
        return (T) values[strategy.getIndex(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = strategy.getIndex(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return getAndSet(x, y, z, value);
    }

    public void set(int x, int y, int z, T value) {
        values[strategy.getIndex(x, y, z)] = value;
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(registry, get(0, 0, 0), strategy);
    }

    private List<Object> palette(Map<Object, Integer> index) {
        List<Object> palette = new ArrayList<>();
        for (Object v : values) {
            if (index.putIfAbsent(v, palette.size()) == null) palette.add(v);
        }
        return palette;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(FriendlyByteBuf buffer) {
        Map<Object, Integer> index = new HashMap<>();
        List<Object> palette = palette(index);
        buffer.writeVarInt(palette.size());
        for (Object v : palette) buffer.writeVarInt(registry.getId((T) v));
        for (Object v : values) buffer.writeShort(index.get(v));
    }

    public void read(FriendlyByteBuf buffer) {
        Object[] palette = new Object[buffer.readVarInt()];
        for (int i = 0; i < palette.length; i++) palette[i] = registry.byId(buffer.readVarInt());
        for (int i = 0; i < values.length; i++) values[i] = palette[buffer.readShort()];
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getSerializedSize() {
        List<Object> palette = palette(new HashMap<>());
        int size = varIntSize(palette.size()) + 2 * values.length;
        for (Object v : palette) size += varIntSize(registry.getId((T) v));
        return size;
    }

    private static int varIntSize(int value) {
        int n = 1;
        while ((value & -128) != 0) {
            value >>>= 7;
            n++;
        }
        return n;
    }

    public record Configuration<T>(int bits) {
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

        public <A> Configuration<A> getConfiguration(IdMap<A> registry, int bits) {
            return new Configuration<>(bits);
        }
    }
}
