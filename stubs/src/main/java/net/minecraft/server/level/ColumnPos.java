// Stand-in for Minecraft's ColumnPos, not the real one: an x, z column packed into a long.
package net.minecraft.server.level;

public record ColumnPos(int x, int z) {
    public static long asLong(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
