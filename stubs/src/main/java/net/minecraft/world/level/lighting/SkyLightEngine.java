// Stand-in for Minecraft's SkyLightEngine, not the real one: the sky light engine; keeps stored levels where sections store light, no propagation.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    private final ChunkSkyLightSources emptyChunkSources;

    public SkyLightEngine(LightChunkGetter chunkSource) {
        this(chunkSource, new SkyLightSectionStorage(chunkSource));
    }

    protected SkyLightEngine(LightChunkGetter chunkSource, SkyLightSectionStorage storage) {
        super(chunkSource, storage);
        this.emptyChunkSources = new ChunkSkyLightSources(chunkSource.getLevel());
    }

    private int getLowestSourceY(int x, int z, int defaultReturnValue) {
        ChunkSkyLightSources sources = getChunkSources(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        return sources == null ? defaultReturnValue : sources.getLowestSourceY(SectionPos.sectionRelative(x), SectionPos.sectionRelative(z));
    }

    private ChunkSkyLightSources getChunkSources(int chunkX, int chunkZ) {
        BlockGetter chunk = chunkSource.getChunkForLighting(chunkX, chunkZ);
        return chunk instanceof ChunkAccess access ? access.getSkyLightSources() : null;
    }

    /**
     * Does nothing here, so positions passed to checkBlock never queue any light change;
     * Minecraft's sky engine updates the column's sources and queues changes for the node.
     */
    @Override
    protected void checkNode(long levelPos) {
    }

    private void removeSourcesBelow(int x, int z, int minY, int bottomSectionY) {
    }

    private void addSourcesAbove(int x, int z, int maxY, int bottomSectionY) {
    }

    /**
     * Raises only this node's own stored level; Minecraft also spreads the light on to neighbours.
     */
    @Override
    protected void propagateIncrease(long levelPos, long entry, int level) {
        if (storage.storingLightForSection(SectionPos.blockToSection(levelPos)) && storage.getStoredLevel(levelPos) < level) {
            storage.setStoredLevel(levelPos, level);
        }
    }

    /**
     * Zeroes only this node, with none of Minecraft's spread to neighbours.
     */
    @Override
    protected void propagateDecrease(long levelPos, long entry) {
        if (storage.storingLightForSection(SectionPos.blockToSection(levelPos))) storage.setStoredLevel(levelPos, 0);
    }

    private static boolean crossedSectionEdge(Direction direction, int x, int z) {
        return switch (direction) {
            case NORTH -> z == 15;
            case SOUTH -> z == 0;
            case WEST -> x == 15;
            case EAST -> x == 0;
            default -> false;
        };
    }

    public void setLightEnabled(ChunkPos chunkPos, boolean lightEnabled) {
        storage.setLightEnabled(SectionPos.getZeroNode(chunkPos.x, chunkPos.z), lightEnabled);
        if (!lightEnabled) return;
        ChunkSkyLightSources sources = getChunkSources(chunkPos.x, chunkPos.z);
        int highest = (sources == null ? emptyChunkSources : sources).getHighestLowestSourceY();
        for (int y = SectionPos.blockToSectionCoord(highest - 1) + 1; storage.storingLightForSection(SectionPos.asLong(chunkPos.x, y, chunkPos.z)); y++) {
            DataLayer layer = storage.getDataLayerToWrite(SectionPos.asLong(chunkPos.x, y, chunkPos.z));
            if (layer.isEmpty()) layer.fill(15);
        }
    }

    private int countEmptySectionsBelowIfAtBorder(long packedPos) {
        return 0;
    }

    private void propagateFromEmptySections(long packedPos, Direction direction, int level, boolean shouldIncrease, int emptySections) {
        long neighbor = BlockPos.offset(packedPos, direction);
        if (shouldIncrease && storage.storingLightForSection(SectionPos.blockToSection(neighbor)) && storage.getStoredLevel(neighbor) < level) {
            storage.setStoredLevel(neighbor, level);
        }
    }

    /**
     * Empty here, so no sky sources are seeded for the chunk as Minecraft does.
     */
    public void propagateLightSources(ChunkPos chunkPos) {
    }
}
