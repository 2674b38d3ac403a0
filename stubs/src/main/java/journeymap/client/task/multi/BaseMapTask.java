// Stand-in for JourneyMap's BaseMapTask, not the real one: a task painting chunks of one map type; it paints a chunk the client has loaded.
package journeymap.client.task.multi;

import journeymap.client.model.MapType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public abstract class BaseMapTask {
    protected final MapType mapType;

    protected BaseMapTask(MapType mapType) {
        this.mapType = mapType;
    }

    public boolean shouldRenderChunk(ChunkPos coord) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getChunkSource().getChunk(coord.x, coord.z, false) != null;
    }
}
