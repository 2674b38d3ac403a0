// Stand-in for Minecraft's DataLayer, not the real one: 4096 light nibbles in 2048 bytes, allocated on first write.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class DataLayer {
    private static final int SIZE = 2048;
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        byte[] bytes = getData();
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /**
     * Minecraft stores the value as a default and drops the array, so isEmpty stays true; here the
     * array is written and isEmpty becomes false.
     */
    public void fill(int value) {
        Arrays.fill(getData(), (byte) (value & 15 | (value & 15) << 4));
    }

    public byte[] getData() {
        if (data == null) data = new byte[SIZE];
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }

    public boolean isDefinitelyFilledWith(int value) {
        if (data == null) return value == 0;
        byte filled = (byte) (value & 15 | (value & 15) << 4);
        for (byte b : data) {
            if (b != filled) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return data == null;
    }
}
