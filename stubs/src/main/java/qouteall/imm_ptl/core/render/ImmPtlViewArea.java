// Stand-in for Immersive Portals' ImmPtlViewArea, not the real one: a view area that keeps a column of render sections per section column and, for each camera column, a preset grid of them around it, which becomes the area's sections.
package qouteall.imm_ptl.core.render;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Render sections live in per-column arrays made on demand, and each camera column gets a preset
 * grid of them that becomes the area's sections when the camera moves there. Neither columns nor
 * presets are ever released here, whereas Immersive Portals discards those left unused for a
 * while.
 */
public class ImmPtlViewArea extends ViewArea {
    private final SectionRenderDispatcher factory;
    private final Long2ObjectOpenHashMap<Column> columnMap = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Preset> presets = new Long2ObjectOpenHashMap<>();
    private long timeMark;

    public ImmPtlViewArea(SectionRenderDispatcher factory, Level level, int viewDistance, LevelRenderer levelRenderer) {
        super(factory, level, viewDistance, levelRenderer);
        this.factory = factory;
    }

    /** The sections come from the presets, made as the camera moves. */
    @Override
    protected void createSections(SectionRenderDispatcher sectionRenderDispatcher) {
    }

    @Override
    public void repositionCamera(double viewEntityX, double viewEntityZ) {
        timeMark++;
        int sectionX = SectionPos.blockToSectionCoord(Mth.floor(viewEntityX));
        int sectionZ = SectionPos.blockToSectionCoord(Mth.floor(viewEntityZ));
        Preset preset = presets.get(ChunkPos.asLong(sectionX, sectionZ));
        if (preset == null) {
            preset = createPresetByChunkPos(sectionX, sectionZ);
            presets.put(ChunkPos.asLong(sectionX, sectionZ), preset);
        }
        sections = preset.data;
    }

    private Column createColumn(long sectionPos) {
        SectionRenderDispatcher.RenderSection[] array = new SectionRenderDispatcher.RenderSection[sectionGridSizeY];
        for (int y = 0; y < sectionGridSizeY; y++) {
            array[y] = factory.new RenderSection(0, ChunkPos.getX(sectionPos) << 4, level.getMinBuildHeight() + (y << 4), ChunkPos.getZ(sectionPos) << 4);
        }
        return new Column(array);
    }

    private SectionRenderDispatcher.RenderSection rawFetch(int cx, int cy, int cz, long timeMark) {
        Column column = columnMap.computeIfAbsent(ChunkPos.asLong(cx, cz), this::createColumn);
        column.mark = timeMark;
        int y = cy - level.getMinSection();
        return y < 0 || y >= column.sections.length ? null : column.sections[y];
    }

    private SectionRenderDispatcher.RenderSection rawGet(int cx, int cy, int cz) {
        Column column = columnMap.get(ChunkPos.asLong(cx, cz));
        int y = cy - level.getMinSection();
        return column == null || y < 0 || y >= column.sections.length ? null : column.sections[y];
    }

    private SectionRenderDispatcher.RenderSection provideBuiltChunkByChunkPos(int cx, int cy, int cz) {
        return rawFetch(cx, Mth.clamp(cy, level.getMinSection(), level.getMinSection() + sectionGridSizeY - 1), cz, timeMark);
    }

    @Override
    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        SectionRenderDispatcher.RenderSection section = rawGet(sectionX, sectionY, sectionZ);
        if (section != null) section.setDirty(reRenderOnMainThread);
    }

    /** The grid around a camera column: each slot holds the column it wraps onto, as the vanilla grid is wrapped. */
    private Preset createPresetByChunkPos(int sectionX, int sectionZ) {
        SectionRenderDispatcher.RenderSection[] data = new SectionRenderDispatcher.RenderSection[sectionGridSizeX * sectionGridSizeY * sectionGridSizeZ];
        int xStart = (sectionX << 4) - sectionGridSizeX * 8;
        int zStart = (sectionZ << 4) - sectionGridSizeZ * 8;
        for (int x = 0; x < sectionGridSizeX; x++) {
            int px = xStart + Math.floorMod(x * 16 - xStart, sectionGridSizeX * 16);
            for (int z = 0; z < sectionGridSizeZ; z++) {
                int pz = zStart + Math.floorMod(z * 16 - zStart, sectionGridSizeZ * 16);
                for (int y = 0; y < sectionGridSizeY; y++) {
                    data[getSectionIndex(x, y, z)] = provideBuiltChunkByChunkPos(px >> 4, level.getMinSection() + y, pz >> 4);
                }
            }
        }
        return new Preset(data);
    }

    private SectionRenderDispatcher.RenderSection getSectionFromRawArray(BlockPos sectionOrigin, SectionRenderDispatcher.RenderSection[] sections) {
        int y = SectionPos.blockToSectionCoord(sectionOrigin.getY()) - level.getMinSection();
        if (sections == null || y < 0 || y >= sectionGridSizeY) return null;
        int x = Mth.positiveModulo(SectionPos.blockToSectionCoord(sectionOrigin.getX()), sectionGridSizeX);
        int z = Mth.positiveModulo(SectionPos.blockToSectionCoord(sectionOrigin.getZ()), sectionGridSizeZ);
        return sections[getSectionIndex(x, y, z)];
    }

    @Override
    protected SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        return getSectionFromRawArray(pos, sections);
    }

    public static class Column {
        public SectionRenderDispatcher.RenderSection[] sections;
        public long mark;

        public Column(SectionRenderDispatcher.RenderSection[] sections) {
            this.sections = sections;
        }
    }

    public static class Preset {
        public final SectionRenderDispatcher.RenderSection[] data;

        public Preset(SectionRenderDispatcher.RenderSection[] data) {
            this.data = data;
        }
    }
}
