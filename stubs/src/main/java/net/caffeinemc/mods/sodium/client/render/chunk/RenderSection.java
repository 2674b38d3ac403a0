// Stand-in for Sodium's RenderSection, not the real one: one rendered section and its position.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
    final int chunkX;
    final int chunkY;
    final int chunkZ;

    RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }
}
