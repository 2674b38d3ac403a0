// Stand-in for Minecraft's DataLayerStorageMap, not the real one: a light storage's section map of DataLayers by packed section position.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;

public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    protected final Long2ObjectOpenHashMap<DataLayer> map;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
        this.map = map;
    }

    public abstract M copy();

    public DataLayer getLayer(long sectionPos) {
        return map.get(sectionPos);
    }
}
