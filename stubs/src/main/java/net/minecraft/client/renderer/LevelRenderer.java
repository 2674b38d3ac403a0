// Stand-in for Minecraft's LevelRenderer, not the real one: holds the shown level and its view area and sets up each frame's render (Sodium's world renderer takes the level and the terrain setup over when present); draws nothing.
package net.minecraft.client.renderer;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.render.ImmPtlViewArea;

public class LevelRenderer {
    private ClientLevel level;
    private ViewArea viewArea;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();

    /** The client level is set (null when it is left). */
    public void setLevel(ClientLevel level) {
        this.level = level;
        viewArea = null;
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (level == null && sodium != null) sodium.setLevel(null);
        allChanged();
    }

    /** One frame of the level, seen from the camera. */
    public void renderLevel(Camera camera) {
        if (level != null) setupRender(camera, new Frustum(), false, false);
    }

    /** A new view area for the level at the render distance: Immersive Portals' once it has set up its client worlds; with Sodium, Sodium's world renderer reloads the level instead. */
    public void allChanged() {
        if (level == null) return;
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            sodium.setLevel(level);
            return;
        }
        int distance = Minecraft.getInstance().options.getEffectiveRenderDistance();
        viewArea = ClientWorldLoader.getIsInitialized() ? new ImmPtlViewArea(sectionRenderDispatcher, level, distance, this)
                : new ViewArea(sectionRenderDispatcher, level, distance, this);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        if (viewArea != null) viewArea.setDirty(sectionX, sectionY, sectionZ, false);
    }

    private void setupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean isSpectator) {
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) sodium.setupTerrain();
        else if (viewArea != null) viewArea.repositionCamera(camera.getPosition().x, camera.getPosition().z);
    }

    public boolean hasRenderedAllSections() {
        return true;
    }

    public String getSectionStatistics() {
        return "";
    }
}
