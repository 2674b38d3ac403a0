// Stand-in for Minecraft's SkyLightSectionStorage, not the real one: sky light sections plus the top stored section of each column.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    protected SkyLightSectionStorage(LightChunkGetter chunkSource) {
        super(LightLayer.SKY, chunkSource, new SkyDataLayerStorageMap(new Long2ObjectOpenHashMap<>(), new Long2IntOpenHashMap(), Integer.MAX_VALUE));
    }

    @Override
    protected int getLightValue(long levelPos) {
        return getLightValue(levelPos, false);
    }

    protected int getLightValue(long packedPos, boolean updateAll) {
        DataLayer data = (updateAll ? updatingSectionData : visibleSectionData).getLayer(SectionPos.blockToSection(packedPos));
        // A missing section gives 0 here; Minecraft reads the nearest stored section above it, or
        // gives full sky light 15 above the column's top.
        return data == null ? 0 : data.get(BlockPos.getX(packedPos) & 15, BlockPos.getY(packedPos) & 15, BlockPos.getZ(packedPos) & 15);
    }

    @Override
    protected void onNodeAdded(long sectionPos) {
        int y = SectionPos.y(sectionPos);
        if (updatingSectionData.currentLowestY > y) updatingSectionData.currentLowestY = y;
        long zero = SectionPos.getZeroNode(sectionPos);
        if (!updatingSectionData.topSections.containsKey(zero) || updatingSectionData.topSections.get(zero) < y + 1) {
            updatingSectionData.topSections.put(zero, y + 1);
        }
    }

    /**
     * Empty here; Minecraft also updates the column's top section when a section is removed.
     */
    @Override
    protected void onNodeRemoved(long sectionPos) {
    }

    protected static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyDataLayerStorageMap> {
        int currentLowestY;
        final Long2IntOpenHashMap topSections;

        public SkyDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map, Long2IntOpenHashMap topSections, int currentLowestY) {
            super(map);
            this.topSections = topSections;
            this.currentLowestY = currentLowestY;
        }

        @Override
        public SkyDataLayerStorageMap copy() {
            return new SkyDataLayerStorageMap(map.clone(), topSections.clone(), currentLowestY);
        }
    }
}
