// Stand-in for Minecraft's LevelLightEngine, not the real one: keeps the sky and block DataLayers it is given per section and tells its chunk source of each section given light; no propagation.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LevelHeightAccessor level;
    private final LightChunkGetter chunkSource;
    private final Layer sky = new Layer();
    private final Layer block = new Layer();
    private final LongSet emptySections = new LongOpenHashSet();
    private final LightEngine<?, ?> blockEngine;
    private final LightEngine<?, ?> skyEngine;

    public LevelLightEngine(LevelHeightAccessor level) {
        this.level = level;
        this.chunkSource = null;
        this.blockEngine = null;
        this.skyEngine = null;
    }

    public LevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        this.level = chunkSource.getLevel();
        this.chunkSource = chunkSource;
        // hasBlockLight is ignored and no block engine is made, unlike Minecraft, which builds one
        // when it is true, so checkBlock and setLightEnabled reach only the sky engine.
        this.blockEngine = null;
        this.skyEngine = hasSkyLight ? new SkyLightEngine(chunkSource) : null;
    }

    public void checkBlock(BlockPos pos) {
        if (skyEngine != null) skyEngine.checkBlock(pos);
    }

    public void setLightEnabled(ChunkPos pos, boolean lightEnabled) {
        if (skyEngine instanceof SkyLightEngine sky) sky.setLightEnabled(pos, lightEnabled);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        // Data stays in this object's own listener maps and never reaches an engine's storage,
        // while Minecraft hands it to that layer's engine.
        Layer target = layer == LightLayer.SKY ? sky : block;
        if (data == null) target.data.remove(pos.asLong());
        else target.data.put(pos.asLong(), data);
        if (data != null && chunkSource != null) chunkSource.onLightUpdate(layer, pos);
    }

    public void updateSectionStatus(SectionPos pos, boolean isEmpty) {
        if (isEmpty) emptySections.add(pos.asLong());
        else emptySections.remove(pos.asLong());
    }

    public int getMinLightSection() {
        return level.getMinSection() - 1;
    }

    public int getMaxLightSection() {
        return level.getMaxSection() + 1;
    }

    public int getLightSectionCount() {
        return getMaxLightSection() - getMinLightSection();
    }

    private static final class Layer implements LayerLightEventListener {
        private final Long2ObjectMap<DataLayer> data = new Long2ObjectOpenHashMap<>();

        @Override
        public DataLayer getDataLayerData(SectionPos pos) {
            return data.get(pos.asLong());
        }

        @Override
        public int getLightValue(BlockPos pos) {
            DataLayer layer = data.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
            return layer == null ? 0 : layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }
    }
}
