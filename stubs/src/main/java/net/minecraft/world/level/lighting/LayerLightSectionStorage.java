// Stand-in for Minecraft's LayerLightSectionStorage, not the real one: a light engine's section storage; holds the DataLayers put in its map.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    private final LightLayer layer;
    protected final LightChunkGetter chunkSource;
    protected volatile M visibleSectionData;
    protected final M updatingSectionData;
    protected final Long2ObjectMap<DataLayer> queuedSections = new Long2ObjectOpenHashMap<>();
    private final LongSet columnsWithSources = new LongOpenHashSet();

    protected LayerLightSectionStorage(LightLayer layer, LightChunkGetter chunkSource, M updatingSectionData) {
        this.layer = layer;
        this.chunkSource = chunkSource;
        this.updatingSectionData = updatingSectionData;
        this.visibleSectionData = updatingSectionData.copy();
    }

    protected boolean storingLightForSection(long sectionPos) {
        return updatingSectionData.getLayer(sectionPos) != null;
    }

    /**
     * Returns the layer in the updating map as it is, while Minecraft's storage first copies a
     * section's layer for writing the first time it is written in an update.
     */
    protected DataLayer getDataLayerToWrite(long sectionPos) {
        return updatingSectionData.getLayer(sectionPos);
    }

    protected abstract int getLightValue(long levelPos);

    protected int getStoredLevel(long levelPos) {
        DataLayer data = updatingSectionData.getLayer(SectionPos.blockToSection(levelPos));
        return data == null ? 0 : data.get(BlockPos.getX(levelPos) & 15, BlockPos.getY(levelPos) & 15, BlockPos.getZ(levelPos) & 15);
    }

    protected void setStoredLevel(long levelPos, int level) {
        DataLayer data = getDataLayerToWrite(SectionPos.blockToSection(levelPos));
        if (data != null) data.set(BlockPos.getX(levelPos) & 15, BlockPos.getY(levelPos) & 15, BlockPos.getZ(levelPos) & 15, level);
    }

    protected void onNodeAdded(long sectionPos) {
    }

    protected void onNodeRemoved(long sectionPos) {
    }

    protected void setLightEnabled(long sectionPos, boolean lightEnabled) {
        if (lightEnabled) columnsWithSources.add(sectionPos);
        else columnsWithSources.remove(sectionPos);
    }

    protected boolean lightOnInSection(long sectionPos) {
        return columnsWithSources.contains(SectionPos.getZeroNode(sectionPos));
    }
}
