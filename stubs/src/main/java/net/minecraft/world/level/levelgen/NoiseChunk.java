// Stand-in for Minecraft's NoiseChunk, not the real one: no noise, a flat surface at 0.
package net.minecraft.world.level.levelgen;

public class NoiseChunk {
    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        return 0;
    }
}
