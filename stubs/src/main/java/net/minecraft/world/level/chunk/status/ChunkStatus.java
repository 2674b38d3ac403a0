// Stand-in for Minecraft's ChunkStatus, not the real one: the generation steps a chunk passes, in order.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus();
    public static final ChunkStatus BIOMES = new ChunkStatus();
    public static final ChunkStatus NOISE = new ChunkStatus();
    public static final ChunkStatus SURFACE = new ChunkStatus();
    public static final ChunkStatus CARVERS = new ChunkStatus();
    public static final ChunkStatus FEATURES = new ChunkStatus();
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus();
    public static final ChunkStatus LIGHT = new ChunkStatus();
    public static final ChunkStatus SPAWN = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
