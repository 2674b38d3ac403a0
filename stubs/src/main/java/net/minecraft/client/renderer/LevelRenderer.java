// Stand-in for Minecraft's LevelRenderer, not the real one: holds the shown level and its view area and sets up each frame's render (Sodium's world renderer takes the level and the terrain setup over when present); draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.render.ImmPtlViewArea;

public class LevelRenderer {
    private ClientLevel level;
    private ViewArea viewArea;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private int lastViewDistance;
    /** The cloud height the last frame got. */
    public float lastCloudHeight = Float.NaN;

    /** The client level is set (null when it is left). */
    public void setLevel(ClientLevel level) {
        this.level = level;
        sectionRenderDispatcher.setLevel(level);
        viewArea = null;
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (level == null && sodium != null) sodium.setLevel(null);
        allChanged();
    }

    /** One frame of the level, seen from the camera: fog color, render setup, dirty visible sections built, the debug overlays, the clouds. */
    public void renderLevel(Camera camera) {
        if (level == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        FogRenderer.setupColor(camera, 1.0F, level, minecraft.options.getEffectiveRenderDistance(), 0.0F);
        setupRender(camera, new Frustum(), false, minecraft.player != null && minecraft.player.isSpectator());
        for (SectionRenderDispatcher.RenderSection section : visibleSections) {
            if (section.isDirty()) section.compileSync();
        }
        Vec3 position = camera.getPosition();
        minecraft.debugRenderer.render(new PoseStack(), position.x, position.y, position.z);
        float cloudHeight = level.effects().getCloudHeight();
        if (!Float.isNaN(cloudHeight)) lastCloudHeight = cloudHeight;
    }

    /** A new view area for the level at the render distance: Immersive Portals' once it has set up its client worlds; with Sodium, Sodium's world renderer reloads the level instead. */
    public void allChanged() {
        if (level == null) return;
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            sodium.setLevel(level);
            return;
        }
        lastViewDistance = Minecraft.getInstance().options.getEffectiveRenderDistance();
        viewArea = ClientWorldLoader.getIsInitialized() ? new ImmPtlViewArea(sectionRenderDispatcher, level, lastViewDistance, this)
                : new ViewArea(sectionRenderDispatcher, level, lastViewDistance, this);
        sectionOcclusionGraph.waitAndReset(viewArea);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        if (viewArea != null) viewArea.setDirty(sectionX, sectionY, sectionZ, false);
    }

    private void setupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean isSpectator) {
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            sodium.setupTerrain();
            return;
        }
        if (Minecraft.getInstance().options.getEffectiveRenderDistance() != lastViewDistance) allChanged();
        if (viewArea == null) return;
        viewArea.repositionCamera(camera.getPosition().x, camera.getPosition().z);
        sectionOcclusionGraph.update(true, camera, frustum, visibleSections);
    }

    public boolean hasRenderedAllSections() {
        return true;
    }

    public String getSectionStatistics() {
        return "";
    }
}
