// Stand-in for Minecraft's ViewArea, not the real one: the grid of render sections around the camera, wrapped horizontally.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public class ViewArea {
    protected final LevelRenderer levelRenderer;
    protected final Level level;
    protected int sectionGridSizeY;
    protected int sectionGridSizeX;
    protected int sectionGridSizeZ;
    private int viewDistance;
    public SectionRenderDispatcher.RenderSection[] sections;

    public ViewArea(SectionRenderDispatcher sectionRenderDispatcher, Level level, int viewDistance, LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
        this.level = level;
        setViewDistance(viewDistance);
        createSections(sectionRenderDispatcher);
    }

    protected void createSections(SectionRenderDispatcher sectionRenderDispatcher) {
        sections = new SectionRenderDispatcher.RenderSection[sectionGridSizeX * sectionGridSizeY * sectionGridSizeZ];
        for (int x = 0; x < sectionGridSizeX; x++) {
            for (int y = 0; y < sectionGridSizeY; y++) {
                for (int z = 0; z < sectionGridSizeZ; z++) {
                    int index = getSectionIndex(x, y, z);
                    sections[index] = sectionRenderDispatcher.new RenderSection(index, x * 16, level.getMinBuildHeight() + y * 16, z * 16);
                }
            }
        }
    }

    protected int getSectionIndex(int x, int y, int z) {
        return (z * sectionGridSizeY + y) * sectionGridSizeX + x;
    }

    protected void setViewDistance(int renderDistanceChunks) {
        int size = renderDistanceChunks * 2 + 1;
        this.sectionGridSizeX = size;
        this.sectionGridSizeY = level.getSectionsCount();
        this.sectionGridSizeZ = size;
        this.viewDistance = renderDistanceChunks;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void repositionCamera(double viewEntityX, double viewEntityZ) {
        int spanX = sectionGridSizeX * 16;
        int spanZ = sectionGridSizeZ * 16;
        int startX = Mth.ceil(viewEntityX) - 8 - spanX / 2;
        int startZ = Mth.ceil(viewEntityZ) - 8 - spanZ / 2;
        for (int x = 0; x < sectionGridSizeX; x++) {
            int originX = startX + Math.floorMod(x * 16 - startX, spanX);
            for (int z = 0; z < sectionGridSizeZ; z++) {
                int originZ = startZ + Math.floorMod(z * 16 - startZ, spanZ);
                for (int y = 0; y < sectionGridSizeY; y++) {
                    int originY = level.getMinBuildHeight() + y * 16;
                    SectionRenderDispatcher.RenderSection section = sections[getSectionIndex(x, y, z)];
                    BlockPos origin = section.getOrigin();
                    if (origin.getX() != originX || origin.getY() != originY || origin.getZ() != originZ) {
                        section.setOrigin(originX, originY, originZ);
                    }
                }
            }
        }
    }

    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        int y = sectionY - level.getMinSection();
        if (y < 0 || y >= sectionGridSizeY) return;
        int x = Math.floorMod(sectionX, sectionGridSizeX);
        int z = Math.floorMod(sectionZ, sectionGridSizeZ);
        sections[getSectionIndex(x, y, z)].setDirty(reRenderOnMainThread);
    }

    protected SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        int y = SectionPos.blockToSectionCoord(pos.getY()) - level.getMinSection();
        if (y < 0 || y >= sectionGridSizeY) return null;
        int x = Math.floorMod(SectionPos.blockToSectionCoord(pos.getX()), sectionGridSizeX);
        int z = Math.floorMod(SectionPos.blockToSectionCoord(pos.getZ()), sectionGridSizeZ);
        return sections[getSectionIndex(x, y, z)];
    }
}
