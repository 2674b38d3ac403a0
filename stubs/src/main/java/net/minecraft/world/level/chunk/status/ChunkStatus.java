// Stand-in for Minecraft's ChunkStatus, not the real one: the generation steps a chunk passes, in order.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkStatus {
    private static final EnumSet<Heightmap.Types> WORLDGEN = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> FINAL = EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    private static final String[] NAMES = {"empty", "structure_starts", "structure_references", "biomes", "noise", "surface",
            "carvers", "features", "initialize_light", "light", "spawn", "full"};
    private static int count;
    public static final ChunkStatus EMPTY = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus BIOMES = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus(WORLDGEN);
    public static final ChunkStatus CARVERS = new ChunkStatus(FINAL);
    public static final ChunkStatus FEATURES = new ChunkStatus(FINAL);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus(FINAL);
    public static final ChunkStatus LIGHT = new ChunkStatus(FINAL);
    public static final ChunkStatus SPAWN = new ChunkStatus(FINAL);
    public static final ChunkStatus FULL = new ChunkStatus(FINAL);

    private static final List<ChunkStatus> STATUSES = List.of(EMPTY, STRUCTURE_STARTS, STRUCTURE_REFERENCES, BIOMES, NOISE, SURFACE, CARVERS,
            FEATURES, INITIALIZE_LIGHT, LIGHT, SPAWN, FULL);

    private final int index;
    private final EnumSet<Heightmap.Types> heightmapsAfter;

    private ChunkStatus(EnumSet<Heightmap.Types> heightmapsAfter) {
        this.index = count++;
        this.heightmapsAfter = heightmapsAfter;
    }

    public static List<ChunkStatus> getStatusList() {
        return STATUSES;
    }

    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return heightmapsAfter;
    }

    @Override
    public String toString() {
        return "minecraft:" + NAMES[index];
    }

    public boolean isOrAfter(ChunkStatus status) {
        return index >= status.index;
    }

    public boolean isBefore(ChunkStatus status) {
        return index < status.index;
    }
}
