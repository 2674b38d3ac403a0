// Stand-in for Minecraft's QuartPos, not the real one: 4-block biome cell coordinate arithmetic.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }

    public static int toSection(int quart) {
        return quart >> 2;
    }
}
