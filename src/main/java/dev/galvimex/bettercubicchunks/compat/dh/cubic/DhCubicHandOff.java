package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.core.CubePos;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.jetbrains.annotations.Nullable;

/**
 * The cubic-LOD path every {@link DhHooks} hook switches to. Changes are marked per piece: 64 blocks, or four cubes,
 * of one chunk column. A piece is handed to DH once it has been quiet for {@link #QUIET_TICKS} game ticks, or once it
 * first changed {@link #MAX_WAIT_TICKS} ago; a dirty piece whose cube or column leaves the world is handed over at
 * once. Handing over asks DH to draw the piece's block box afresh.
 *
 * <p>Also the encoder that turns a {@link Snapshot} of a piece into DH data points, one column at a time.
 */
public final class DhCubicHandOff {
    /** Game ticks a piece must stay unchanged before it is handed over. */
    private static final long QUIET_TICKS = 40;

    /** Upper bound on the wait since a piece first became dirty, so a piece that keeps changing is handed over too. */
    private static final long MAX_WAIT_TICKS = 600;

    /** Pieces handed over per level and tick at most, by the sweep and by leaving cubes together. */
    private static final int PER_TICK = 32;

    /** Blocks per piece: four cubes. */
    private static final int PIECE = 64;

    /** piece -> game tick of its most recent change, per level. */
    private static final Map<Level, Long2LongOpenHashMap> DIRTY = new WeakHashMap<>();
    /** piece -> tick at which it FIRST became dirty: the clock for {@link #MAX_WAIT_TICKS}. */
    private static final Map<Level, Long2LongOpenHashMap> FIRST_DIRTY = new WeakHashMap<>();
    /** level -> {tick, pieces handed over on that tick}. */
    private static final Map<Level, long[]> HANDED = new WeakHashMap<>();

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Four cubes ({@code pieceY * 4} up to three above) of one chunk. A null state container is air. The light arrays
     * of 256 are indexed {@code x + 16 * z}: {@code skyAbove}/{@code blockAbove} are the light of the layer above the
     * top, and {@code skyNear} is 15 where the surface lies less than a piece above it.
     */
    public record Snapshot(int chunkX, int pieceY, int chunkZ, PalettedContainer<BlockState>[] states,
                           PalettedContainerRO<Holder<Biome>>[] biomes, DataLayer[] sky, DataLayer[] block,
                           byte[] skyAbove, byte[] blockAbove, byte @Nullable [] skyNear) {}

    /** Makes the DH wrappers of blocks and biomes. */
    public interface Wrappers {
        IDhApiBlockStateWrapper block(BlockState state);

        IDhApiBiomeWrapper biome(Holder<Biome> biome);
    }

    /** The light of a snapshot, block by block; y counts from the piece bottom, and 64 is the layer above it. */
    public static final class Light {
        private final Snapshot snapshot;

        public Light(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        int sky(int x, int y, int z) {
            if (y >= PIECE) {
                int above = snapshot.skyAbove()[x + 16 * z];
                // Near the surface the piece top counts as lit by the sky, even where no sky
                // light reaches it.
                return snapshot.skyNear() == null ? above : Math.max(above, snapshot.skyNear()[x + 16 * z]);
            }
            return snapshot.sky()[y >> 4].get(x, y & 15, z);
        }

        int block(int x, int y, int z) {
            if (y >= PIECE) {
                return snapshot.blockAbove()[x + 16 * z];
            }
            return snapshot.block()[y >> 4].get(x, y & 15, z);
        }
    }

    private DhCubicHandOff() {}

    /**
     * Appends column ({@code x}, {@code z}) of the snapshot to {@code out}, top to bottom, one data point per run of
     * equal block, biome and light. Heights count from {@code minY}. Each block carries the light of the block above
     * it, as a solid block has none of its own.
     */
    public static void encodeColumn(Wrappers wrappers, Snapshot snapshot, Light light, int x, int z, int minY,
                                    List<DhApiTerrainDataPoint> out) {
        int base = snapshot.pieceY() * PIECE - minY;
        BlockState runState = null;
        Holder<Biome> runBiome = null;
        int runSky = 0;
        int runBlock = 0;
        // The run spans from the block below the current one up to runTop, exclusive.
        int runTop = PIECE;
        for (int y = PIECE - 1; y >= 0; y--) {
            PalettedContainer<BlockState> states = snapshot.states()[y >> 4];
            BlockState state = states == null ? AIR : states.get(x, y & 15, z);
            Holder<Biome> biome = snapshot.biomes()[y >> 4].get(x >> 2, (y & 15) >> 2, z >> 2);
            int sky = light.sky(x, y + 1, z);
            int block = light.block(x, y + 1, z);
            // States and biomes are shared instances, so identity finds equal ones.
            if (runState != null && (state != runState || biome != runBiome || sky != runSky || block != runBlock)) {
                out.add(DhApiTerrainDataPoint.create((byte) 0, runBlock, runSky, base + y + 1, base + runTop,
                        wrappers.block(runState), wrappers.biome(runBiome)));
                runState = null;
            }
            if (runState == null) {
                runState = state;
                runBiome = biome;
                runSky = sky;
                runBlock = block;
                runTop = y + 1;
            }
        }
        out.add(DhApiTerrainDataPoint.create((byte) 0, runBlock, runSky, base, base + runTop,
                wrappers.block(runState), wrappers.biome(runBiome)));
    }

    /** The terrain of the block area changed and DH draws it afresh anyway: its pieces are no longer dirty. */
    public static void forget(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        int x0 = minX >> 4, z0 = minZ >> 4, x1 = maxX >> 4, z1 = maxZ >> 4;
        LongPredicate inside = piece -> CubePos.x(piece) >= x0 && CubePos.x(piece) <= x1
                && CubePos.z(piece) >= z0 && CubePos.z(piece) <= z1;
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty != null) {
                dirty.keySet().removeIf(inside);
            }
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            if (first != null) {
                first.keySet().removeIf(inside);
            }
        }
    }

    /** A cube was written or lit anew: its piece is dirty. */
    public static void onCubeChanged(Level level, int cubeX, int cubeY, int cubeZ) {
        // >> 2 rounds down, so cubes -4..-1 make piece -1.
        mark(level, CubePos.asLong(cubeX, cubeY >> 2, cubeZ));
    }

    /** A whole column changed: every piece holding one of its cubes is dirty. */
    public static void onColumnChanged(Level level, int chunkX, int chunkZ) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) instanceof ICubicColumn column
                && column.bcc$state() instanceof CubicColumnState state) {
            BitSet cubes = state.materializedSections();
            for (int i = cubes.nextSetBit(0); i >= 0; i = cubes.nextSetBit(i + 1)) {
                mark(level, CubePos.asLong(chunkX, state.sectionYOfIndex(i) >> 2, chunkZ));
            }
        }
    }

    /** A column leaves the world for good: its dirty pieces are handed over now, past the per-tick bound. */
    public static void beforeColumnUnloads(ServerLevel level, LevelChunk chunk) {
        int x = chunk.getPos().x;
        int z = chunk.getPos().z;
        LongArrayList leaving = new LongArrayList();
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty == null) {
                return;
            }
            for (LongIterator it = dirty.keySet().iterator(); it.hasNext(); ) {
                long piece = it.nextLong();
                if (CubePos.x(piece) == x && CubePos.z(piece) == z) {
                    leaving.add(piece);
                }
            }
        }
        for (int i = 0; i < leaving.size(); i++) {
            handOver(level, leaving.getLong(i));
        }
    }

    /**
     * A cube is about to leave: its dirty piece is handed over now. Returns false, to keep the cube one more tick,
     * when this tick's hand-overs are used up.
     */
    public static boolean beforeCubeLeaves(ServerLevel level, int chunkX, int cubeY, int chunkZ) {
        long piece = CubePos.asLong(chunkX, cubeY >> 2, chunkZ);
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty == null || !dirty.containsKey(piece)) {
                return true;
            }
        }
        if (!spend(level)) {
            return false;
        }
        handOver(level, piece);
        return true;
    }

    /** Drops the dirty marks of all client-side levels. */
    public static void discardClientDirty() {
        synchronized (DIRTY) {
            DIRTY.keySet().removeIf(Level::isClientSide);
            FIRST_DIRTY.keySet().removeIf(Level::isClientSide);
        }
    }

    /** Quiet-time sweep: hands over the pieces that are due, as many as this tick allows. */
    public static void tick(Level level) {
        long now = level.getGameTime();
        LongArrayList due = new LongArrayList();
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty == null || dirty.isEmpty()) {
                return;
            }
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            for (Long2LongMap.Entry e : dirty.long2LongEntrySet()) {
                // Without a first-dirty entry, the latest mark also serves as the MAX_WAIT_TICKS
                // clock.
                long firstMarked = first == null ? e.getLongValue()
                        : first.getOrDefault(e.getLongKey(), e.getLongValue());
                if (now - e.getLongValue() >= QUIET_TICKS || now - firstMarked >= MAX_WAIT_TICKS) {
                    due.add(e.getLongKey());
                }
            }
        }
        // Pieces left over wait for a later tick, still dirty.
        for (int i = 0; i < due.size() && spend(level); i++) {
            handOver(level, due.getLong(i));
        }
    }

    /** Dimension closed: drop its marks and its count. */
    public static void onLevelClosed(Level level) {
        synchronized (DIRTY) {
            DIRTY.remove(level);
            FIRST_DIRTY.remove(level);
        }
        synchronized (HANDED) {
            HANDED.remove(level);
        }
    }

    private static void mark(Level level, long piece) {
        long now = level.getGameTime();
        // The DIRTY monitor guards both maps, so their entries change together.
        synchronized (DIRTY) {
            // Overwriting restarts the quiet clock; the first mark is kept for MAX_WAIT_TICKS.
            DIRTY.computeIfAbsent(level, l -> new Long2LongOpenHashMap()).put(piece, now);
            FIRST_DIRTY.computeIfAbsent(level, l -> new Long2LongOpenHashMap()).putIfAbsent(piece, now);
        }
    }

    /** Counts one hand-over against this tick's bound; false when it is used up. */
    private static boolean spend(Level level) {
        long now = level.getGameTime();
        synchronized (HANDED) {
            // handed holds {tick, count}; a new game tick resets the count.
            long[] handed = HANDED.computeIfAbsent(level, l -> new long[]{now, 0});
            if (handed[0] != now) {
                handed[0] = now;
                handed[1] = 0;
            }
            if (handed[1] >= PER_TICK) {
                return false;
            }
            handed[1]++;
            return true;
        }
    }

    /** Clears the piece's marks and asks DH to draw its block box afresh. */
    private static void handOver(Level level, long piece) {
        synchronized (DIRTY) {
            Long2LongOpenHashMap dirty = DIRTY.get(level);
            if (dirty != null) {
                dirty.remove(piece);
            }
            Long2LongOpenHashMap first = FIRST_DIRTY.get(level);
            if (first != null) {
                first.remove(piece);
            }
        }
        DhHooks.Bridge bridge = DhHooks.bridge();
        if (bridge == null) {
            return;
        }
        int x = CubePos.x(piece) << 4;
        int y = CubePos.y(piece) * PIECE;
        int z = CubePos.z(piece) << 4;
        try {
            DhApiCubic.regenerateCubicLods(bridge.plainWrapper(level), x, z, x + 15, z + 15, y, y + PIECE - 1);
        } catch (LinkageError e) {
            try {
                // Older cubic API: the whole column is drawn afresh.
                DhApiCubic.regenerateCubicLods(bridge.plainWrapper(level), x, z, x + 15, z + 15);
            } catch (LinkageError ignored) {
                // No regeneration in this DH: DhHooks logs that once.
            }
        }
    }
}
