// Stand-in for Minecraft's IdMap, not the real one: values numbered by int ids.
package net.minecraft.core;

public interface IdMap<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    int size();
}
