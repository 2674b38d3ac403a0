// Stand-in for Minecraft's GameType, not the real one: the game modes in use.
package net.minecraft.world.level;

public enum GameType {
    CREATIVE
}
