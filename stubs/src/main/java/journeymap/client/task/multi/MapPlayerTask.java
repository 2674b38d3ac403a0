// Stand-in for JourneyMap's MapPlayerTask, not the real one: paints the loaded chunks within a radius of the player's chunk.
package journeymap.client.task.multi;

import journeymap.client.model.MapType;

import net.minecraft.world.level.ChunkPos;

public class MapPlayerTask extends BaseMapTask {
    private final ChunkPos playerChunk;
    private final int radius;

    public MapPlayerTask(MapType mapType, ChunkPos playerChunk, int radius) {
        super(mapType);
        this.playerChunk = playerChunk;
        this.radius = radius;
    }

    @Override
    public boolean shouldRenderChunk(ChunkPos coord) {
        boolean near = Math.abs(coord.x - playerChunk.x) <= radius && Math.abs(coord.z - playerChunk.z) <= radius;
        return near && super.shouldRenderChunk(coord);
    }
}
