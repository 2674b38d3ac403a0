package dev.galvimex.bettercubicchunks.client.map;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Tells whether a cubic chunk's surface is known on the client, so the map may paint it.
 *
 * <p>The answer is kept per chunk and looked at again when the chunk's materialized cubes change, or, for a chunk not
 * yet known, after {@link #LOOK_AGAIN_MS}.
 */
public final class MappedSurface {
    // Sky light a column's top block needs to count as open sky.
    private static final int OPEN_SKY = 15;

    /** How long an answer that the surface is not known is kept before the chunk is looked at again. */
    private static final long LOOK_AGAIN_MS = 400;

    /**
     * cubes is a fingerprint of the materialized cubes, and at is when the answer was worked out.
     */
    private record Answer(long cubes, boolean known, long at) {}

    /**
     * The keys are weak, so chunks dropped elsewhere leave the cache. The wrapper keeps concurrent
     * callers from corrupting it.
     */
    private static final Map<LevelChunk, Answer> ANSWERS = Collections.synchronizedMap(new WeakHashMap<>());

    private MappedSurface() {}

    public static boolean isKnown(LevelChunk chunk) {
        ICubicColumn column = (ICubicColumn) chunk;
        if (!column.bcc$isCubic() || !(column.bcc$state() instanceof CubicColumnState state)) {
            return true;
        }
        // Count, highest and lowest are packed at bits 40, 20 and 0, with lowest masked to 20
        // bits. It is a fingerprint, so different states can share a value.
        long cubes = ((long) state.materializedCount() << 40)
                ^ ((long) state.highestMaterialized() << 20)
                ^ (state.lowestMaterialized() & 0xFFFFFL);
        long now = System.currentTimeMillis();
        Answer answer = ANSWERS.get(chunk);
        // A known answer is kept until the cubes change. An unknown one is also redone after
        // LOOK_AGAIN_MS.
        if (answer != null && answer.cubes == cubes && (answer.known || now - answer.at < LOOK_AGAIN_MS)) {
            return answer.known;
        }
        boolean known = look(chunk, state);
        ANSWERS.put(chunk, new Answer(cubes, known, now));
        return known;
    }

    /**
     * Whether every column has ground, its top lies in a materialized section, and, where the level has sky light, that
     * top is open to the sky.
     */
    private static boolean look(LevelChunk chunk, CubicColumnState state) {
        Level level = chunk.getLevel();
        boolean sky = level.dimensionType().hasSkyLight();
        Heightmap heights = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
        int bottom = chunk.getMinBuildHeight();
        int top = chunk.getMaxBuildHeight();
        int originX = chunk.getPos().getMinBlockX();
        int originZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A column whose surface is at the very bottom of the build has no ground loaded yet.
                int ground = heights.getFirstAvailable(x, z);
                if (ground <= bottom) {
                    return false;
                }
                // A top at or above the build limit has no section to check.
                if (ground >= top) {
                    continue;
                }
                // The arithmetic shift floors, so a height of -1 gives section -1 and a height of
                // 70 gives section 4.
                int index = state.indexOfSectionY(ground >> 4);
                if (!state.isValidIndex(index) || !state.isMaterialized(index)) {
                    return false;
                }
                if (sky && level.getBrightness(LightLayer.SKY, pos.set(originX + x, ground, originZ + z)) < OPEN_SKY) {
                    return false;
                }
            }
        }
        return true;
    }
}
