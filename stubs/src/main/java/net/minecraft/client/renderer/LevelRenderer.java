// Stand-in for Minecraft's LevelRenderer, not the real one: renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;

public class LevelRenderer {
    private ClientLevel level;
    private ViewArea viewArea;

    public void allChanged() {
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
    }

    private void setupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean isSpectator) {
        if (viewArea != null) viewArea.repositionCamera(camera.getPosition().x, camera.getPosition().z);
    }

    public boolean hasRenderedAllSections() {
        return true;
    }

    public String getSectionStatistics() {
        return "";
    }
}
