// Stand-in for Minecraft's Biome, not the real one.
package net.minecraft.world.level.biome;

public class Biome {
}
