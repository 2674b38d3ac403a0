// Stand-in for Minecraft's LevelRenderer, not the real one: renders nothing.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
    }
}
