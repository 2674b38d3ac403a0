// Stand-in for Minecraft's SectionOcclusionGraph, not the real one: walks render sections outward from the camera; no occlusion culling.
package net.minecraft.client.renderer;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class SectionOcclusionGraph {
    private ViewArea viewArea;
    private BlockPos lastCameraSection;

    /** A new view area: the next update walks it from scratch. */
    public void waitAndReset(ViewArea viewArea) {
        // Nothing is waited for here, whereas Minecraft's version first waits for a pending
        // background update of the graph.
        this.viewArea = viewArea;
        this.lastCameraSection = null;
    }

    /** The sections seen from the camera, walked again from the camera's section when the camera enters another section or the view area changed. */
    public void update(boolean smartCull, Camera camera, Frustum frustum, List<SectionRenderDispatcher.RenderSection> visibleSections) {
        Vec3 position = camera.getPosition();
        BlockPos cameraSection = SectionPos.of(BlockPos.containing(position.x, position.y, position.z)).origin();
        // The frustum is ignored, so sections behind the camera are listed too, whereas
        // Minecraft's walk leaves out sections outside the frustum.
        if (viewArea == null || cameraSection.equals(lastCameraSection)) return;
        lastCameraSection = cameraSection;
        visibleSections.clear();
        SectionRenderDispatcher.RenderSection start = viewArea.getRenderSectionAt(cameraSection);
        if (start == null) return;
        Queue<SectionRenderDispatcher.RenderSection> queue = new ArrayDeque<>();
        queue.add(start);
        runUpdates(position, queue, smartCull, visibleSections::add);
    }

    private void runUpdates(Vec3 cameraPosition, Queue<SectionRenderDispatcher.RenderSection> queue, boolean smartCull,
            Consumer<SectionRenderDispatcher.RenderSection> sections) {
        BlockPos cameraSectionPos = SectionPos.of(BlockPos.containing(cameraPosition.x, cameraPosition.y, cameraPosition.z)).origin();
        Set<SectionRenderDispatcher.RenderSection> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        SectionRenderDispatcher.RenderSection section;
        while ((section = queue.poll()) != null) {
            if (!visited.add(section)) continue;
            sections.accept(section);
            BlockPos origin = section.getOrigin();
            int distance = Math.max(Math.abs(origin.getX() - Mth.floor(cameraPosition.x)),
                    Math.max(Math.abs(origin.getY() - Mth.floor(cameraPosition.y)), Math.abs(origin.getZ() - Mth.floor(cameraPosition.z))));
            // Past 60 blocks the walk stops spreading here, whereas Minecraft keeps spreading
            // there but only away from the camera.
            if (smartCull && distance > 60) continue;
            for (Direction direction : Direction.values()) {
                SectionRenderDispatcher.RenderSection next = getRelativeFrom(cameraSectionPos, section, direction);
                if (next != null && !visited.contains(next)) queue.add(next);
            }
        }
    }

    private SectionRenderDispatcher.RenderSection getRelativeFrom(BlockPos cameraSectionPos, SectionRenderDispatcher.RenderSection section,
            Direction direction) {
        BlockPos origin = section.getOrigin();
        BlockPos pos = new BlockPos(origin.getX() + direction.getStepX() * 16, origin.getY() + direction.getStepY() * 16,
                origin.getZ() + direction.getStepZ() * 16);
        int reach = viewArea.getViewDistance() * 16;
        if (Math.abs(pos.getX() - cameraSectionPos.getX()) > reach || Math.abs(pos.getY() - cameraSectionPos.getY()) > reach
                || Math.abs(pos.getZ() - cameraSectionPos.getZ()) > reach) return null;
        return viewArea.getRenderSectionAt(pos);
    }
}
