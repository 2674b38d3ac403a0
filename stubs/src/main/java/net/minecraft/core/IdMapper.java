// Stand-in for Minecraft's IdMapper, not the real one: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        // A value added twice keeps its first id here, while Minecraft's IdMapper gives it the
        // next id.
        if (ids.putIfAbsent(value, values.size()) == null) values.add(value);
    }

    @Override
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    @Override
    public synchronized int size() {
        return values.size();
    }
}
