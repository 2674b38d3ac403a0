// Stand-in for Minecraft's Difficulty, not the real one: the game difficulty.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
