// Stand-in for Minecraft's StaticCache2D, not the real one: a square of values around a center, filled once.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] cache;

    private StaticCache2D(int minX, int minZ, int size, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.cache = new Object[size * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) cache[z * size + x] = initializer.get(minX + x, minZ + z);
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, initializer);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        return (T) cache[dz * size + dx];
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
