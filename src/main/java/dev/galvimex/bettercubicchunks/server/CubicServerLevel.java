package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.CubeDepthSource;
import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.api.stack.StackedBand;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.ISkyLightSourcesExt;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhPresence;
import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.core.GroundSlab;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.ChunkMapAccessor;
import dev.galvimex.bettercubicchunks.net.CubicColumnGroundPayload;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import dev.galvimex.bettercubicchunks.server.storage.CubeSerializer;
import dev.galvimex.bettercubicchunks.server.storage.CubeStorage;
import dev.galvimex.bettercubicchunks.server.tracking.CubeTrackingView;
import dev.galvimex.bettercubicchunks.server.tracking.CubeViewTracker;
import dev.galvimex.bettercubicchunks.storage.CubeRegionFile;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * The cubic counterpart of vanilla's chunk loading for one {@link ServerLevel}.
 * The engine (own worker pool, eviction cadence) lives here; per-cube
 * bookkeeping (locks, pins, failure counts) sits in {@link Task} records in a
 * {@code cube → Task} table. Mutation happens on the server thread; workers only
 * build products.
 */
public final class CubicServerLevel {
    /** Idle time after which a cube is written to disk and evicted. */
    private static final int EVICTION_GRACE_TICKS = 100;
    /** Maximum cubes saved and evicted per tick, to avoid hitching. */
    private static final int EVICTIONS_PER_TICK = 128;
    /** How many unwanted entries each tick checks, so a long queue is not walked per tick. */
    private static final int EVICTION_LOOKS_PER_TICK = 1024;
    /** Most cubes a scheduling pass examines; the rest wait for the next pass. */
    private static final int MAX_SCHEDULE_SCAN = 4096;
    /** Time reserved, per tick, for applying finished work on the server thread. */
    private static final long APPLY_BUDGET_NANOS = 6_000_000L;
    /** Time reserved, per tick, for handing out new work to the workers. */
    private static final long SCHEDULE_BUDGET_NANOS = 5_000_000L;
    /** Most idle time one tick may claim to schedule more work. */
    private static final long MAX_SPARE_NANOS = 20_000_000L;
    /** Idle time always left untouched between ticks. */
    private static final long SPARE_MARGIN_NANOS = 10_000_000L;
    /** Vanilla's worldgen queue past which the spare time claimed is scaled down. */
    private static final int BUSY_COLUMN_TASKS = 16;
    /** Vanilla's worldgen queue at which no spare time is claimed at all. */
    private static final int SWAMPED_COLUMN_TASKS = 128;
    /** Longest a scheduling pass runs on once noise is saturated. */
    private static final long SATURATED_SCHEDULE_NANOS = 1_000_000L;
    /** Most pending cubes one pass advances while noise is saturated. */
    private static final int SATURATED_SCHEDULE_LOOK = 64;
    /** Ticks before a cube that failed is tried again. */
    private static final int RETRY_TICKS = 200;
    /** When deferred passes were last reported, so they log at most a line every {@link #RETRY_TICKS} ticks. */
    private long lastDeferredLog = Long.MIN_VALUE / 2;
    /** Deferred cube passes since the last summary line. */
    private int deferredCubes;
    /** Failures tolerated before a cube is forced forward instead of retried again. */
    private static final int MAX_FAILURES = 3;
    /** Failed cubes and how many times each has failed, for {@link #MAX_FAILURES}. */
    private final Long2IntOpenHashMap failures = new Long2IntOpenHashMap();
    /** Load tasks allowed in flight at once (each holds a file read). */
    private static final int MAX_LOAD_TASKS = 256;
    /** Light tasks allowed in flight at once (most are instant barriers). */
    private static final int MAX_LIGHT_TASKS = 512;
    /** Names the engine's worker threads. */
    private static final AtomicInteger WORKER_COUNTER = new AtomicInteger();

    private final ServerLevel level;
    private final ChunkMap chunkMap;
    private final ThreadedLevelLightEngine lightEngine;
    private final CubeStorage storage;
    private final CubeGenerator generator;
    private final CubeApplier applier;
    private final Registry<Biome> biomes;
    private final CubeViewTracker tracker = new CubeViewTracker();
    /** Per-column generation work, run off the server thread. */
    private final ThreadPoolExecutor workers;
    /** Most generation tasks allowed in flight at once, scaled to the pool width. */
    private int maxWorkerTasks;
    /** Threads configured for generation. */
    private final int configuredThreads;
    /** Threads the engine is actually using now; below {@link #configuredThreads} while near terrain is done. */
    private int poolThreads;
    /** Nearest distance counted as having landed before the pool goes narrow. */
    private static final int NEAR_PRIORITY = 6;
    /** Threads used once near terrain is done; the rest of the time goes to vanilla. */
    private final int farThreads;
    /** Whether the engine may narrow after near terrain is done; dedicated servers keep the full width. */
    private final boolean throttleWorkers;
    /** Ticks the near field must stay done before the engine narrows, to ride out a moving player. */
    private static final int FAR_AFTER_TICKS = 10;
    /** Priority of the nearest pending cube seen by the last scheduling pass. */
    private int nearestPending = Integer.MAX_VALUE;
    /** Tick the near field first read as done; {@code -1} until it reads as done again. */
    private long nearCompleteSince = -1L;
    /** Tasks in flight by kind, so throttles are O(1) instead of scanning the table. */
    private final int[] inFlightByKind = new int[TaskKind.values().length];
    /** Keys examined during one scheduling pass, so a key is advanced once per pass. */
    private final LongOpenHashSet advancedThisPass = new LongOpenHashSet();
    /** Sections whose light changed, dispatched to players in one pass per tick. */
    private final Object lightChangeLock = new Object();
    /**
     * This set is swapped for a fresh one each time it is drained.
     */
    private LongOpenHashSet lightChanged = new LongOpenHashSet();
    /** Where tick time went, summed over a stats period: viewers, apply, schedule, evictions, light, send. */
    private final long[] phaseNanos = new long[6];
    /**
     * Longest single tick and total spare time claimed; both reset with the other phase counters.
     */
    private long phaseMaxTickNanos;
    private long phaseSpareNanos;
    /** Smoothed time of this engine's own tick, to tell its share of the server's tick time. */
    private double smoothedTickNanos;
    private long phaseTicks;
    private final int verticalLoadDistance;

    private enum TaskKind {
        LOAD,
        NOISE,
        TERRAIN,
        DECORATE,
        LIGHT
    }

    /** One task in flight: a cube — or a vertical run of cubes — and its locks and pinned holders. */
    private record Task(long cubeKey, TaskKind kind, long[] locks, ChunkHolder[] holders, long[] cubes) {}

    /** What a finished task hands back for the server thread to apply. */
    private record Completion(Task task, @Nullable CubeGenResult result, @Nullable CubeSerializer.CubeData loaded,
                              boolean loadedMissing, @Nullable Throwable error) {}

    /**
     * Keyed by the task's first cube; a batch's other cubes are listed in its cubes array.
     */
    private final Long2ObjectOpenHashMap<Task> inFlight = new Long2ObjectOpenHashMap<>();
    /**
     * A locked cube is not advanced, and a task needing it waits.
     */
    private final LongOpenHashSet locked = new LongOpenHashSet();
    /**
     * Insertion order, so the short-backlog scan sees cubes in the order they became wanted.
     */
    private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();
    /** Cubes no longer wanted, with the tick each stopped — eviction waits a grace period so movement does not churn. */
    private final Long2LongOpenHashMap unwantedSince = new Long2LongOpenHashMap();
    /**
     * These are parallel queues: a key and its stamp are always enqueued and dequeued together.
     */
    private final LongArrayFIFOQueue evictionKeys = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue evictionStamps = new LongArrayFIFOQueue();
    /** Cubes that failed and when they may be tried again. */
    private final Long2LongOpenHashMap failedUntil = new Long2LongOpenHashMap();
    /** Full cubes whose post-processing waits for a neighbour column to load. */
    private final LongLinkedOpenHashSet postProcessWaiting = new LongLinkedOpenHashSet();
    private static final int POST_PROCESS_LOOKS_PER_TICK = 64;
    /** Cubes whose sky light has been checked for a repair. */
    private final LongOpenHashSet lightChecked = new LongOpenHashSet();
    /** Cubes whose sky light is being repaired: counted lit when the repair pass runs, not when it is queued. */
    private final LongOpenHashSet lightRepairing = new LongOpenHashSet();
    /** Cubes brought back from disk as lit, whose neighbours are rechecked once they are lit again. */
    private final LongOpenHashSet lightLoaded = new LongOpenHashSet();
    /** Cubes whose disk record carried no sky light: their repair treats them as new. */
    private final LongOpenHashSet lightAsNew = new LongOpenHashSet();
    /** Cubes queued for their next light check, oldest first against a parallel due-tick queue. */
    private final LongArrayFIFOQueue lightRecheckKeys = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue lightRecheckDue = new LongArrayFIFOQueue();
    /** Ticks after a cube finishes before its light is checked again. */
    private static final int LIGHT_RECHECK_DELAY_TICKS = 200;
    /** Cubes re-checked per tick. */
    private static final int LIGHT_RECHECKS_PER_TICK = 64;
    /** Longest a tick lets the recheck queue run. */
    private static final long LIGHT_RECHECK_BUDGET_NANOS = 1_000_000L;

    /** Whether to log generation activity while busy. */
    private final boolean debugLogging = BccConfig.get().debugLogging();
    /** Non-player views (temporary regions) and the tick they expire; keyed by an arbitrary view id. */
    private final Map<UUID, Long> temporaryViewers = new HashMap<>();
    private final Map<UUID, TemporaryRegion> temporaryRegions = new HashMap<>();
    /**
     * Tickets compare by the id's text.
     */
    private static final TicketType<UUID> TEMPORARY_TICKET = TicketType.create("bettercubicchunks:load", Comparator.comparing(UUID::toString));
    private record TemporaryRegion(ChunkPos center, int distance) {}
    /** Most cubes generated together per task, along vertical runs. */
    private final int batchHeight = BccConfig.get().generationBatchHeight();
    /** Extra vertical load distance while a player travels vertically fast. */
    private final int lookahead = BccConfig.get().verticalGenerationLookahead();
    /** Per-player vertical motion: sampled Y, the tick it was sampled, the tick motion last counted as vertical ({@code Long.MIN_VALUE / 2} if never), and the Y of the last tick. */
    private final Map<UUID, double[]> verticalMotion = new HashMap<>();
    /** The cube Y each player's load order is relative to, and the player cube Y it was taken at. */
    private final Map<UUID, int[]> anchors = new HashMap<>();
    /** Vertical speed, in blocks per tick, that counts as a fall rather than terrain-following movement. */
    private static final double LOOKAHEAD_SPEED = 0.25;
    /** Vertical travel within one sample window, in blocks, that counts as a fall rather than ordinary jumps and steps. */
    private static final double LOOKAHEAD_MIN_TRAVEL = 5.0;
    /** Ticks between vertical-motion samples. */
    private static final int LOOKAHEAD_SAMPLE_TICKS = 20;
    /** How long after the last vertical motion the lookahead stays engaged. */
    private static final int LOOKAHEAD_HOLD_TICKS = 100;
    /** Per-tick vertical change beyond which motion is a teleport, not a fall. */
    private static final double LOOKAHEAD_TELEPORT = 16.0;
    private long lastProgressLog;
    private boolean wasBusy;

    /** Finished worker tasks, drained on the server tick. */
    private final ConcurrentLinkedQueue<Completion> completed = new ConcurrentLinkedQueue<>();

    /** Keeps never-seen underground cubes from generating until something has been to see them. {@code null} when the ground cannot be estimated. */
    private final @Nullable BuriedCubes buried;
    /** How far, in cubes, a viewer reaches around itself when releasing buried cubes. */
    private static final int BURIED_REACH = 3;
    /** Views whose centre is underground, gathered each tick. */
    private final List<CubeTrackingView> undergroundViews = new ArrayList<>();
    /** The cubes connected to an underground viewer through open faces, rebuilt each tick. */
    private final LongOpenHashSet reachable = new LongOpenHashSet();
    /** Open-faces results per cube, cached with the status they were computed at. */
    private final Long2IntOpenHashMap openFaces = new Long2IntOpenHashMap();
    /**
     * Index f here is bit 1 << f of the open-faces mask.
     */
    private static final int[][] FACES = {
        {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}
    };
    private static final int OPEN_FACES_CACHE = 65_536;
    /** Held cubes whose finished state was unknown when held, checked again each tick. */
    private final LongArrayList heldUnchecked = new LongArrayList();
    /** Held cubes released late because they were found finished, for the debug summary. */
    private long releasedFinished;
    /** Lowest sampled surface Y per column, cached. */
    private final Long2IntOpenHashMap columnSurface = new Long2IntOpenHashMap();
    private static final int COLUMN_SURFACE_CACHE = 65_536;
    /** Lowest and highest sampled surface Y per column, packed and cached. */
    private final Long2LongOpenHashMap columnGroundRange = new Long2LongOpenHashMap();
    /** Preliminary-surface search for noise generators, or {@code null} for other generators. */
    private final @Nullable PreliminarySurface surfaceSearch;
    /** Final density, to refine the preliminary surface to the real top block; {@code null} without a search. */
    private final @Nullable DensityFunction finalDensity;
    // How far above and below the preliminary surface the real surface is searched for.
    private static final int JAGGED_UP = 256;
    private static final int JAGGED_DOWN = 192;
    /** Cheap surface estimate for generators that can name the heights cheaply, or {@code null}. */
    private final @Nullable LodSurfaceSource lodSurface;
    /** Per-cube ground depth for generators that can do better, or {@code null}. */
    private final @Nullable CubeDepthSource depthSource;
    /** Block Y range of the generator's band, for the surface search. */
    private final int surfaceMinY;
    private final int surfaceMaxY;
    /** Cubes more than this many cubes below the ground wait to be seen; negative disables. */
    private final int buriedDepth;
    /** Per-player cube send queues, dropped when the player leaves. */
    private final Map<UUID, PlayerCubeSender> senders = new HashMap<>();
    /**
     * The portal viewer keys currently registered with the tracker.
     */
    private final Set<PortalViewer> portalViewers = new HashSet<>();
    /**
     * This identity object serves as the spawn area's tracker key.
     */
    private final Object spawnViewer = new Object();
    private boolean closed;

    public CubicServerLevel(ServerLevel level, Path dimensionPath) {
        this.level = level;
        this.chunkMap = level.getChunkSource().chunkMap;
        this.lightEngine = level.getChunkSource().getLightEngine();
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);

        BccConfig config = BccConfig.get();
        CubeRegionFile.Compressor compressor = switch (config.cubeCompression()) {
            case NONE -> CubeRegionFile.Compressors.NONE;
            case DEFLATE -> CubeRegionFile.Compressors.DEFLATE;
            case LZ4 -> CubeRegionFile.Compressors.LZ4;
        };
        this.storage = new CubeStorage(dimensionPath.resolve("cubes"), compressor, level.dimension().location().getPath());
        this.terrainEdits = new TerrainEdits(dimensionPath);
        this.generator = new CubeGenerator(level);
        this.applier = new CubeApplier(level);
        int threads = Math.max(1, config.maxConcurrentCubeGeneration());
        // At 16 tasks per thread, 8 threads allow 128 generation tasks in flight.
        this.maxWorkerTasks = threads * 16;
        this.configuredThreads = threads;
        this.poolThreads = threads;
        // The default far width is (2 × threads + 2) / 5, so 8 threads give 3.
        int far = config.farGenerationThreads() > 0 ? config.farGenerationThreads() : (threads * 2 + 2) / 5;
        // The far width is clamped between min(2, threads) and threads: 1 thread gives 1, and 3
        // threads give 2.
        this.farThreads = Math.min(threads, Math.max(Math.min(2, threads), far));
        // Narrowing is off on dedicated servers and whenever the far width equals the full width.
        this.throttleWorkers = !level.getServer().isDedicatedServer() && farThreads < threads;
        this.verticalLoadDistance = config.verticalLoadDistance();
        String name = level.dimension().location().getPath();
        // Worker threads are daemons, so they do not keep the JVM alive at shutdown.
        this.workers = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "BCC-Worldgen-" + name + "-" + WORKER_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            // Priority can be set through the bcc.workerPriority system property.
            thread.setPriority(Integer.getInteger("bcc.workerPriority", Thread.NORM_PRIORITY));
            return thread;
        });
        this.buriedDepth = config.depthBelowSurface();
        PreliminarySurface search = null;
        DensityFunction density = null;
        int surfaceMin = 0;
        int surfaceMax = 0;
        // The ground search is set up only when buried holding is on (a non-negative depth) and
        // the generator is a noise generator with a known band.
        if (buriedDepth >= 0 && level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise) {
            GeneratorBands.Band band = GeneratorBands.forSettings(noise.generatorSettings());
            if (band != null) {
                DensityFunction[] densities =
                        ColumnClimate.surfaceDensities(level.getChunkSource().randomState());
                search = new PreliminarySurface(densities[0],
                        noise.generatorSettings().value().noiseSettings().getCellHeight());
                density = densities[1];
                surfaceMin = band.minY();
                surfaceMax = band.maxYExclusive();
            }
        }
        this.surfaceSearch = search;
        this.finalDensity = density;
        // Ground sources are tried in order: the preliminary search, then the LOD surface, then a
        // per-cube depth source. At most one of them is set.
        this.lodSurface = buriedDepth >= 0 && search == null
                && level.getChunkSource().getGenerator() instanceof LodSurfaceSource source ? source : null;
        this.depthSource = buriedDepth >= 0 && search == null && lodSurface == null
                && level.getChunkSource().getGenerator() instanceof CubeDepthSource depths ? depths : null;
        if (depthSource != null) depthSource.bindLevel(level);
        this.surfaceMinY = surfaceMin;
        this.surfaceMaxY = surfaceMax;
        // These are the absent markers: MAX_VALUE for a surface, Long.MIN_VALUE for a range, and
        // -1 for an open-faces entry.
        this.columnSurface.defaultReturnValue(Integer.MAX_VALUE);
        this.columnGroundRange.defaultReturnValue(Long.MIN_VALUE);
        this.openFaces.defaultReturnValue(-1);
        // Without any ground source, nothing is held back as buried.
        this.buried = search == null && lodSurface == null && depthSource == null ? null : new BuriedCubes(new BuriedCubes.Ground() {
            public int floorCube(int cubeX, int cubeZ) {
                return CubicServerLevel.this.floorCube(cubeX, cubeZ);
            }
            public boolean buried(int cubeX, int cubeY, int cubeZ) {
                return CubicServerLevel.this.buriedCube(cubeX, cubeY, cubeZ);
            }
            public boolean nearViewer(int cubeX, int cubeY, int cubeZ) {
                return tracker.isNearViewer(cubeX, cubeY, cubeZ, BURIED_REACH);
            }
            public boolean seenFromInside(int cubeX, int cubeY, int cubeZ) {
                return reachable.contains(CubePos.asLong(cubeX, cubeY, cubeZ));
            }
            public boolean opensInto(int cubeX, int cubeY, int cubeZ, int dx, int dy, int dz) {
                return CubicServerLevel.this.opensInto(cubeX, cubeY, cubeZ, dx, dy, dz);
            }
        });
        BetterCubicChunks.LOGGER.info("Cubic streaming enabled for {} ({} worker threads, vertical load distance {} cubes{})",
                level.dimension().location(), threads, verticalLoadDistance(),
                buried == null ? "" : ", cubes more than " + buriedDepth + " below the ground wait to be seen");
    }

    /** Whether a cube sits deep enough below its column's ground to be held back. */
    private boolean buriedCube(int cubeX, int cubeY, int cubeZ) {
        // The depth source measures depth directly. Otherwise the cube is compared with the floor
        // of the 3×3 columns.
        if (depthSource != null) return depthSource.cubeDepth(cubeX, cubeY, cubeZ) > buriedDepth;
        return cubeY < floorCube(cubeX, cubeZ);
    }

    /** Cube Y below which cubes count as buried, from the lowest surface in the 3×3 columns around the given column, or {@code Integer.MIN_VALUE} for nothing. */
    private int floorCube(int columnX, int columnZ) {
        if (surfaceSearch == null && lodSurface == null) return Integer.MIN_VALUE;
        int lowest = Integer.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int surface = columnSurface(columnX + dx, columnZ + dz);
                // One unknown neighbour makes the floor unknown, and Integer.MIN_VALUE holds
                // nothing back.
                if (surface == Integer.MIN_VALUE) return Integer.MIN_VALUE;
                lowest = Math.min(lowest, surface);
            }
        }
        // Worked example: a lowest surface at Y 63 is cube 3, so with a depth of 2, cubes below
        // cube Y 1 count as buried. floorDiv keeps negative Ys right: Y -5 is cube -1.
        return Math.floorDiv(lowest, CubePos.SIZE) - buriedDepth;
    }

    /** The lowest and highest sampled surface Y in a column, or {@code null} where it cannot be told. */
    public int @Nullable [] columnGroundRange(int chunkX, int chunkZ) {
        // A depth source answers for itself and is not cached here.
        if (depthSource != null) return depthSource.columnGround(chunkX, chunkZ);
        if (surfaceSearch == null && lodSurface == null) return null;
        long key = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (columnGroundRange) {
            long known = columnGroundRange.get(key);
            // The packed value holds lowest in the high 32 bits and highest in the low 32 bits.
            // Long.MIN_VALUE is the map's absent marker.
            if (known != Long.MIN_VALUE) return new int[]{(int) (known >> 32), (int) known};
        }
        // Sampling runs outside the lock, so two callers may compute the same column and both
        // store it.
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int hint = Integer.MIN_VALUE;
        LodSurfaceSource.Column column = lodSurface != null ? new LodSurfaceSource.Column() : null;
        // Samples on a 3×3 grid across the column.
        for (int x = 0; x < 16; x += 7) {
            for (int z = 0; z < 16; z += 7) {
                int surface;
                if (lodSurface != null) {
                    // One sample the LOD source cannot give leaves the whole column unknown, and
                    // nothing is cached.
                    if (!lodSurface.lodColumn((chunkX << 4) + x, (chunkZ << 4) + z, 0, column)) return null;
                    surface = column.ground - 1;
                } else {
                    surface = surfaceSearch.find((chunkX << 4) + x, (chunkZ << 4) + z, surfaceMinY, surfaceMaxY, hint);
                    if (surface == Integer.MIN_VALUE) return null;
                    // The hint is the previous sample's preliminary estimate, taken before
                    // refining, and it seeds the next search.
                    hint = surface;
                    surface = realSurface((chunkX << 4) + x, (chunkZ << 4) + z, surface);
                }
                lowest = Math.min(lowest, surface);
                highest = Math.max(highest, surface);
            }
        }
        synchronized (columnGroundRange) {
            // The cache is cleared wholesale at 65,536 columns rather than trimmed.
            if (columnGroundRange.size() >= COLUMN_SURFACE_CACHE) columnGroundRange.clear();
            // Masking highest keeps a negative value from sign-extending over lowest. For example,
            // lowest -10 and highest 70 pack to (-10 << 32) | 70.
            columnGroundRange.put(key, (long) lowest << 32 | highest & 0xFFFFFFFFL);
        }
        return new int[]{lowest, highest};
    }

    /** The real surface over a preliminary estimate, found with the final density: coarse steps down, finer steps, then a binary search. */
    private int realSurface(int blockX, int blockZ, int prelim) {
        if (finalDensity == null) return prelim;
        // The search runs from up to 256 blocks above the estimate down to 192 below it, kept
        // inside the band. An empty range leaves the estimate as it is.
        int top = Math.min(surfaceMaxY - 1, prelim + JAGGED_UP);
        int bottom = Math.max(surfaceMinY, prelim - JAGGED_DOWN);
        if (top < bottom) return prelim;
        int solid = Integer.MIN_VALUE;
        int prevAir = top + 1;
        // The coarse pass moves down in 32-block steps from the top. prevAir is the last probe
        // that read air, or top + 1 if none has yet.
        for (int y = top; y >= bottom; y -= 32) {
            if (isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        // With no solid probe anywhere in the range, the bottom of the range is returned.
        if (solid == Integer.MIN_VALUE) return bottom;
        // The finer pass moves in 8-block steps between the last air probe and the solid one,
        // narrowing the bracket to at most 8 blocks.
        for (int y = prevAir - 8; y > solid; y -= 8) {
            if (isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        int lo = solid;
        int hi = prevAir;
        // The binary search keeps lo solid and hi air, and returns the Y just above the last solid
        // one. If the top probe itself is solid, the bracket is top..top + 1 and top + 1 comes
        // back.
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (isSolid(blockX, mid, blockZ)) lo = mid;
            else hi = mid;
        }
        return lo + 1;
    }

    private boolean isSolid(int x, int y, int z) {
        // A positive final density counts as solid.
        return finalDensity.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    /** The lowest sampled surface Y of a column, cached, or {@code Integer.MIN_VALUE} where it cannot be told. */
    private int columnSurface(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        int known = columnSurface.get(key);
        // Integer.MAX_VALUE is the absent marker. A stored Integer.MIN_VALUE (unknown) is a hit
        // too, so an unknown column is not sampled again until the cache is cleared.
        if (known != Integer.MAX_VALUE) return known;
        if (columnSurface.size() >= COLUMN_SURFACE_CACHE) columnSurface.clear();
        if (lodSurface != null) {
            LodSurfaceSource.Column column = new LodSurfaceSource.Column();
            int ground = Integer.MAX_VALUE;
            for (int x = 0; x < 16; x += 7) {
                for (int z = 0; z < 16; z += 7) {
                    // Unlike the search path below, the LOD path returns unknown without caching
                    // it.
                    if (!lodSurface.lodColumn((chunkX << 4) + x, (chunkZ << 4) + z, 0, column)) return Integer.MIN_VALUE;
                    ground = Math.min(ground, column.ground - 1);
                }
            }
            columnSurface.put(key, ground);
            return ground;
        }
        // This path uses the preliminary search only, without the refinement to the real surface
        // that columnGroundRange applies.
        int lowest = Integer.MAX_VALUE;
        int hint = Integer.MIN_VALUE;
        search:
        for (int x = 0; x < 16; x += 7) {
            for (int z = 0; z < 16; z += 7) {
                int surface = surfaceSearch.find((chunkX << 4) + x, (chunkZ << 4) + z, surfaceMinY, surfaceMaxY, hint);
                if (surface == Integer.MIN_VALUE) {
                    lowest = Integer.MIN_VALUE;
                    break search;
                }
                hint = surface;
                lowest = Math.min(lowest, surface);
            }
        }
        columnSurface.put(key, lowest);
        return lowest;
    }

    /** Marks a ground estimate that is not known. */
    private static final int NO_GROUND = Integer.MIN_VALUE;

    /** Whether a loaded, lit cube lets sky light through a non-occluding block on the given face. */
    private boolean opensInto(int cubeX, int cubeY, int cubeZ, int dx, int dy, int dz) {
        if (!inWorld(cubeY)) return false;
        ChunkAccess column = columnAt(cubeX, cubeZ);
        CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
        if (state == null) return false;
        int index = state.indexOfSectionY(cubeY);
        // Only a materialized cube at LIT or later has light worth reading.
        if (!state.isValidIndex(index) || !state.isMaterialized(index) || !state.status(index).isOrAfter(CubeStatus.LIT)) return false;
        LevelChunkSection section = ((ICubicColumn) column).bcc$rawSections()[index];
        // A section with blocks, all of which occlude, closes every face.
        if (!section.hasOnlyAir() && !section.maybeHas(blockState -> !blockState.canOcclude())) return false;
        // The cube's own sky light, or failing that the nearest loaded layer above it.
        LayerLightEventListener skyLight = lightEngine.getLayerListener(LightLayer.SKY);
        DataLayer sky = skyLight.getDataLayerData(SectionPos.of(cubeX, cubeY, cubeZ));
        DataLayer above = null;
        if (sky == null) {
            // Without the cube's own sky layer, the search looks upward no further than two
            // sections above the highest materialized one.
            int topIndex = Math.min(state.sectionCount() - 1, state.highestMaterialized() + 2);
            for (int y = cubeY + 1; state.indexOfSectionY(y) <= topIndex && above == null; y++) {
                above = skyLight.getDataLayerData(SectionPos.of(cubeX, y, cubeZ));
            }
        }
        // A layer known to be empty has no sky light to pass.
        if (sky != null && sky.isEmpty() || above != null && above.isEmpty()) return false;
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                // This maps (a, b) onto the face. The face's axis sits at 0 or 15 by its sign, and
                // the other two axes take a and b in x, y, z order. The down face is the y = 0
                // plane with x = a and z = b.
                int x = dx != 0 ? dx < 0 ? 0 : 15 : a;
                int y = dy != 0 ? dy < 0 ? 0 : 15 : dx != 0 ? a : b;
                int z = dz != 0 ? dz < 0 ? 0 : 15 : b;
                // Without the cube's own layer, the bottom row of the layer above stands in. With
                // no layer found at all, full sky light 15 is assumed.
                int light = sky == null
                        ? (above == null ? 15 : above.get(x, 0, z))
                        : sky.get(x, y, z);
                if (light > 0 && !section.getBlockState(x, y, z).canOcclude()) return true;
            }
        }
        return false;
    }

    /** Whether the cube has been full before — {@code null} when its column state is not there. */
    private @Nullable Boolean wasFinished(long cubeKey) {
        ChunkAccess column = columnFor(cubeKey);
        CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
        if (state == null) return null;
        return state.wasFull(state.indexOfSectionY(CubePos.y(cubeKey)));
    }

    /**
     * Rechecks held cubes whose finished state was unknown when they were held: finished ones
     * are released, unknown ones keep waiting.
     */
    private void releaseFinished() {
        if (heldUnchecked.isEmpty()) return;
        // This compacts in place: entries still unknown are written back from the front, and the
        // list is cut to kept at the end.
        int kept = 0;
        for (int i = 0; i < heldUnchecked.size(); i++) {
            long key = heldUnchecked.getLong(i);
            if (!buried.isHeld(key)) continue; // released or forgotten since being recorded
            Boolean finished = wasFinished(key);
            if (finished == null) {
                heldUnchecked.set(kept++, key);
            } else if (finished) {
                buried.forget(key);
                releasedFinished++;
                pending.add(key);
            }
            // else: known unfinished, it stays held and needs no further recheck
        }
        heldUnchecked.size(kept);
    }

    /** Whether the viewer is deep enough to be treated as underground for holding decisions. */
    private boolean underground(CubeTrackingView view) {
        return buriedCube(view.centerX(), view.centerY(), view.centerZ());
    }

    /** Floods the cubes reachable from a view's own cube through open faces. */
    private void floodReachable(CubeTrackingView view) {
        // The viewer's own cube always counts as reachable, even when its faces are closed or
        // unknown.
        long start = CubePos.asLong(view.centerX(), view.centerY(), view.centerZ());
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        visited.add(start);
        reachable.add(start);
        queue.enqueue(start);
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            int faces = openFaces(key);
            if (faces <= 0) continue; // unknown or fully closed
            int x = CubePos.x(key), y = CubePos.y(key), z = CubePos.z(key);
            // Openness is judged only from the cube being left; the neighbour's facing side is not
            // checked.
            for (int f = 0; f < FACES.length; f++) {
                if ((faces & (1 << f)) == 0) continue;
                int nx = x + FACES[f][0], ny = y + FACES[f][1], nz = z + FACES[f][2];
                // The flood never leaves the view.
                if (!view.contains(nx, ny, nz)) continue;
                long neighbour = CubePos.asLong(nx, ny, nz);
                if (visited.add(neighbour)) {
                    reachable.add(neighbour);
                    queue.enqueue(neighbour);
                }
            }
        }
    }

    /** Bitmask of the cube's faces that are open to adjacent cubes — {@code -1} for cubes not known yet. */
    private int openFaces(long key) {
        ChunkAccess column = columnFor(key);
        CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
        if (state == null) return -1;
        int index = state.indexOfSectionY(CubePos.y(key));
        if (!state.isValidIndex(index)) return -1;
        CubeStatus status = state.status(index);
        // Cubes before NOISE have no blocks to judge, so they report unknown.
        if (!status.isOrAfter(CubeStatus.NOISE)) return -1;
        int known = openFaces.get(key);
        // Cache entries pack status ordinal << 8 | mask, and they count only while the cube is
        // still at that status. With ordinal 2 and mask 0b000101, the entry is 0x205.
        if (known >= 0 && (known >>> 8) == status.ordinal()) return known & 0x3F;
        LevelChunkSection section = state.isMaterialized(index) ? ((ICubicColumn) column).bcc$rawSections()[index] : null;
        int mask = 0;
        if (section == null || section.hasOnlyAir()) {
            mask = 0b111111; // empty or unmaterialized cubes are fully open
        } else if (section.maybeHas(blockState -> !blockState.canOcclude())) {
            // Bit f of the mask is FACES[f]: bit 0 is down, 1 up, 2 -x, 3 +x, 4 -z and 5 +z.
            for (int f = 0; f < FACES.length; f++) if (faceOpen(section, FACES[f])) mask |= 1 << f;
        }
        // The cache is cleared wholesale at 65,536 entries.
        if (openFaces.size() >= OPEN_FACES_CACHE) openFaces.clear();
        openFaces.put(key, (status.ordinal() << 8) | mask);
        return mask;
    }

    /** Whether any of the section's blocks on the given face is non-occluding. */
    private static boolean faceOpen(LevelChunkSection section, int[] face) {
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                int x = face[0] != 0 ? face[0] < 0 ? 0 : 15 : a;
                int y = face[1] != 0 ? face[1] < 0 ? 0 : 15 : face[0] != 0 ? a : b;
                int z = face[2] != 0 ? face[2] < 0 ? 0 : 15 : b;
                if (!section.getBlockState(x, y, z).canOcclude()) return true;
            }
        }
        return false;
    }

    /** Whether the cube is wanted and not held back as buried. */
    public boolean isComing(long key) {
        return tracker.isWanted(key) && !(buried != null && buried.isHeld(key));
    }

    /** Held buried cubes around a cube. */
    public int absentNeighbours(long key) {
        return buried == null ? 0 : buried.heldNeighbours(key);
    }

    public ServerLevel level() {
        return level;
    }

    public CubeViewTracker tracker() {
        return tracker;
    }

    public CubeStorage storage() {
        return storage;
    }

    /**
     * The vertical view distance actually in effect: the server-configured value on dedicated
     * servers, the client's vertical view distance setting otherwise.
     */
    public int verticalLoadDistance() {
        return level.getServer().isDedicatedServer()
                ? verticalLoadDistance
                : BccConfig.get().verticalViewDistance();
    }

    /** Runs once per server tick. */
    public void tick() {
        if (closed) return;
        long now = level.getGameTime();
        long t0 = System.nanoTime();
        updateViewers();
        if (buried != null) {
            // These are rebuilt before the tracker is drained, so the BuriedCubes callbacks used
            // while draining see this tick's reachable set.
            undergroundViews.clear();
            tracker.forEachView(view -> {
                if (underground(view)) undergroundViews.add(view);
            });
            reachable.clear();
            for (CubeTrackingView view : undergroundViews) floodReachable(view);
        }
        tracker.drain(this::onWanted, key -> onUnwanted(key, now));
        if (buried != null) {
            // This runs after the drain, so cubes held just now with an unknown finished state are
            // rechecked in the same tick.
            releaseFinished();
            if (buried.size() > 0) {
                tracker.forEachCenter((cubeX, cubeY, cubeZ) ->
                        buried.releaseNear(cubeX, cubeY, cubeZ, BURIED_REACH, pending::add));
                if (!reachable.isEmpty()) // underground players reveal their caves
                    buried.releaseWhere(reachable::contains, pending::add);
            }
        }
        long t1 = System.nanoTime();
        long spare = spareNanos();
        phaseSpareNanos += spare;
        // Applying comes before scheduling so finished tasks free their slots and locks first.
        // Apply gets the fixed 6 ms plus half the spare time.
        applyCompleted(APPLY_BUDGET_NANOS + spare / 2);
        long t2 = System.nanoTime();
        // Scheduling gets its fixed 5 ms plus the spare time, less whatever apply ran past its
        // fixed budget. With 8 ms spare and apply taking 9 ms, that is 5 + (8 - 3) = 10 ms.
        schedule(now, SCHEDULE_BUDGET_NANOS
                + Math.max(0, spare - Math.max(0, t2 - t1 - APPLY_BUDGET_NANOS)));
        // This comes after scheduling, which refreshes nearestPending for the width decision.
        adjustWorkers(now);
        long t3 = System.nanoTime();
        processEvictions(now);
        processTerrainRegeneration();
        recheckSettledLight(now);
        retryPostProcessing();
        long t4 = System.nanoTime();
        dispatchLightChanges();
        long t5 = System.nanoTime();
        for (PlayerCubeSender sender : senders.values()) sender.tick(this);
        long t6 = System.nanoTime();
        // The six slots follow the phase names in tickTimes.
        phaseNanos[0] += t1 - t0;
        phaseNanos[1] += t2 - t1;
        phaseNanos[2] += t3 - t2;
        phaseNanos[3] += t4 - t3;
        phaseNanos[4] += t5 - t4;
        phaseNanos[5] += t6 - t5;
        phaseMaxTickNanos = Math.max(phaseMaxTickNanos, t6 - t0);
        // This is an exponential average that weights the newest tick by 0.2. spareNanos subtracts
        // it from the server's average to find the rest of the server's share.
        smoothedTickNanos = smoothedTickNanos * 0.8 + (t6 - t0) * 0.2;
        phaseTicks++;
        logProgress(now);
        if (DhPresence.active()) DhHooks.tick(level);
    }

    /**
     * How many nanoseconds of the server's idle time before the next tick to add to this
     * tick's budgets: the time left, less what the rest of the server still needs, a margin
     * and the fixed budgets. Zero while sprinting or once vanilla's column queue is swamped,
     * and scaled down as that queue fills.
     */
    private long spareNanos() {
        MinecraftServer server = level.getServer();
        // Sprinting runs ticks back to back, so there is no idle time to claim.
        if (server.tickRateManager().isSprinting()) return 0;
        long tick = server.tickRateManager().nanosecondsPerTick();
        long untilNextTick = server.getNextTickTime() - Util.getNanos();
        // This is how far into the current tick interval the server is, never negative.
        long elapsed = Math.max(0, tick - untilNextTick);
        // The rest of the server's smoothed tick time, beyond this engine's own share.
        long others = Math.max(0, (long) (server.getCurrentSmoothedTickTime() * 1_000_000.0) - (long) smoothedTickNanos);
        // Worked example at a 50 ms tick: 30 ms left until the next tick means 20 ms have elapsed.
        // A 25 ms server average, of which 5 ms is this engine, leaves others at 20 ms, all
        // already spent. So spare = 30 - 0 - 10 - 6 - 5 = 9 ms.
        long spare = untilNextTick - Math.max(0, others - elapsed) - SPARE_MARGIN_NANOS - APPLY_BUDGET_NANOS - SCHEDULE_BUDGET_NANOS;
        if (spare <= 0) return 0;
        spare = Math.min(spare, MAX_SPARE_NANOS);
        int columnTasks = level.getChunkSource().getPendingTasksCount();
        // At 128 or more queued column tasks nothing is claimed. From 17 to 127 the claim falls
        // linearly: 9 ms at 72 tasks becomes 9 × 56 / 112 = 4.5 ms.
        if (columnTasks >= SWAMPED_COLUMN_TASKS) return 0;
        if (columnTasks > BUSY_COLUMN_TASKS) // scale down as vanilla's queue fills
            spare = spare * (SWAMPED_COLUMN_TASKS - columnTasks) / (SWAMPED_COLUMN_TASKS - BUSY_COLUMN_TASKS);
        return spare;
    }

    /**
     * Progress every five seconds while work is in motion, one line when it goes idle — opt-in
     * diagnostics turned on in the config.
     */
    private void logProgress(long now) {
        if (!debugLogging) return;
        boolean busy = !pending.isEmpty() || !inFlight.isEmpty();
        if (busy) {
            // 100 ticks is five seconds at 20 ticks per second.
            if (now - lastProgressLog >= 100) {
                lastProgressLog = now;
                wasBusy = true;
                BetterCubicChunks.LOGGER.info("[{}] generating: {} | {} | {}",
                        level.dimension().location(), debugSummary(), tickTimes(), CubicStats.summary());
            }
        } else if (wasBusy) {
            wasBusy = false;
            lastProgressLog = now;
            BetterCubicChunks.LOGGER.info("[{}] idle: {} | {} | {}",
                    level.dimension().location(), debugSummary(), tickTimes(), CubicStats.summary());
        }
    }

    /** Per-phase averages and the saturation figures, resetting the counters. */
    private String tickTimes() {
        // The max keeps the division safe on zero ticks. Every counter is reset here, so a call
        // from outside logProgress would cut a period short.
        long ticks = Math.max(1, phaseTicks);
        String[] names = {"viewers", "apply", "schedule", "evict", "light", "send"};
        StringBuilder sb = new StringBuilder("tick");
        long total = 0;
        for (long n : phaseNanos) total += n;
        sb.append(String.format(Locale.ROOT, " avg=%.1fms max=%.1fms",
                total / 1_000_000.0 / ticks, phaseMaxTickNanos / 1_000_000.0));
        for (int i = 0; i < names.length; i++) {
            sb.append(String.format(Locale.ROOT, " %s=%.1f", names[i], phaseNanos[i] / 1_000_000.0 / ticks));
            phaseNanos[i] = 0;
        }
        sb.append(String.format(Locale.ROOT, " spare=%.1f columnTasks=%d mspt=%.1f",
                phaseSpareNanos / 1_000_000.0 / ticks,
                level.getChunkSource().getPendingTasksCount(),
                level.getServer().getAverageTickTimeNanos() / 1_000_000.0));
        phaseSpareNanos = 0;
        phaseMaxTickNanos = 0;
        phaseTicks = 0;
        return sb.toString();
    }

    /** A tracker key for one player's portal loader looking into this level. */
    private record PortalViewer(UUID player, int chunkX, int chunkZ, int radius, int cubeY) {}

    /**
     * Syncs each player in the level into its {@link PlayerCubeSender} and the tracker, with a
     * deeper vertical reach while falling, and cleans up after players who left. Also expires
     * temporary viewers and keeps the spawn area loaded.
     */
    private void updateViewers() {
        List<ServerPlayer> players = level.players();
        Map<UUID, List<CubeTrackingView>> sendViews = new HashMap<>();
        for (ServerPlayer player : players) {
            PlayerCubeSender sender = senders.computeIfAbsent(
                    player.getUUID(), id -> new PlayerCubeSender(player, level.dimension()));
            sender.updatePlayer(player);
            if (cubelessPlayers.contains(player.getUUID())) {
                // A player that loads no cubes wants nothing and gets an empty send view.
                tracker.update(player.getUUID(), CubeTrackingView.EMPTY);
                // This gives the player a send-views entry, so the cleanup below does not treat
                // the player as gone.
                sendViews.computeIfAbsent(player.getUUID(), id -> new ArrayList<>(1));
                continue;
            }
            int horizontal = ((ChunkMapAccessor) chunkMap).bcc$getPlayerViewDistance(player);
            long nowTick = level.getGameTime();
            double y = player.getY();
            // Tick numbers are held as doubles. Long.MIN_VALUE / 2 converts exactly, and now minus
            // it stays far past LOOKAHEAD_HOLD_TICKS without overflow, so a new player starts
            // without lookahead.
            double[] motion = verticalMotion.computeIfAbsent(player.getUUID(),
                    id -> new double[]{y, nowTick, Long.MIN_VALUE / 2, y});
            // A change of more than 16 blocks in one tick restarts the sample window, so a
            // teleport is not read as a fall.
            if (Math.abs(y - motion[3]) > LOOKAHEAD_TELEPORT) {
                motion[0] = y;
                motion[1] = nowTick;
            }
            motion[3] = y;
            // Motion is sampled over a window and compared by total travel, so jumps and steps do not count as vertical travel.
            if (nowTick - (long) motion[1] >= LOOKAHEAD_SAMPLE_TICKS) {
                // A 20-tick window that moved more than 5 blocks stamps the motion. The lookahead
                // then stays on for 100 ticks after that stamp.
                if (Math.abs(y - motion[0]) > LOOKAHEAD_MIN_TRAVEL) motion[2] = nowTick;
                motion[0] = y;
                motion[1] = nowTick;
            }
            int loadDistance = verticalLoadDistance();
            int vertical = loadDistance;
            // Fast vertical travel deepens the view for a while, so a fall finds cubes already made.
            if (lookahead > 0 && nowTick - (long) motion[2] <= LOOKAHEAD_HOLD_TICKS) {
                // The depth is capped at 64 cubes. A load distance of 12 with a lookahead of 8
                // gives 20.
                vertical = Math.min(BccConfig.MAX_VERTICAL_DISTANCE, loadDistance + lookahead);
            }
            int cubeX = CubePos.blockToCube(player.getBlockX());
            int cubeY = CubePos.blockToCube(player.getBlockY());
            int cubeZ = CubePos.blockToCube(player.getBlockZ());
            int anchorY = loadOrderAnchor(player, cubeY);
            // Where this server's own client draws LODs, no ground slab is added to the view.
            boolean lodsHere = DhPresence.localLodsDrawn && !level.getServer().isDedicatedServer()
                    && level.getServer().isSingleplayerOwner(player.getGameProfile());
            GroundInView ground = lodsHere
                    ? null : groundInView(player.getUUID(), cubeX, cubeZ, horizontal, nowTick);
            tracker.update(player.getUUID(),
                    viewWithGround(cubeX, cubeY, cubeZ, horizontal, vertical, anchorY, ground));
            // The send view may be shallower than the load view, but it shares the same anchor and
            // ground slab.
            int sendVertical = sender.effectiveVerticalDistance(this);
            sendViews.computeIfAbsent(player.getUUID(), id -> new ArrayList<>(1))
                    .add(viewWithGround(cubeX, cubeY, cubeZ, horizontal, sendVertical, anchorY, ground));
        }
        updatePortalViewers(sendViews);
        for (var entry : sendViews.entrySet()) {
            PlayerCubeSender sender = senders.get(entry.getKey());
            if (sender != null) sender.setViews(entry.getValue());
        }
        // Every key in sendViews got a sender through computeIfAbsent, so equal sizes mean the
        // same set of players.
        if (senders.size() != sendViews.size()) {
            for (var it = senders.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (!sendViews.containsKey(entry.getKey())) {
                    // This drops every per-player table for a player who is no longer here.
                    tracker.remove(entry.getKey());
                    verticalMotion.remove(entry.getKey());
                    anchors.remove(entry.getKey());
                    groundsInView.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        if (!temporaryViewers.isEmpty()) {
            long now = level.getGameTime();
            for (var it = temporaryViewers.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                // An expired temporary viewer loses its tracker view and its region ticket
                // together.
                if (entry.getValue() <= now) {
                    tracker.remove(entry.getKey());
                    TemporaryRegion region = temporaryRegions.remove(entry.getKey());
                    if (region != null) level.getChunkSource().removeRegionTicket(
                            TEMPORARY_TICKET, region.center(), region.distance(), entry.getKey());
                    it.remove();
                }
            }
        }
        // The spawn area is kept loaded only in the overworld, and only while the spawn chunk
        // radius game rule is above zero.
        if (level.dimension() == Level.OVERWORLD) {
            int radius = level.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
            if (radius > 0) {
                var spawn = level.getSharedSpawnPos();
                // At most four cubes up and down around the spawn point.
                tracker.update(spawnViewer, CubeTrackingView.of(
                        CubePos.blockToCube(spawn.getX()), CubePos.blockToCube(spawn.getY()),
                        CubePos.blockToCube(spawn.getZ()), radius, Math.min(verticalLoadDistance(), 4),
                        level.getMinSection(), level.getMaxSection() - 1));
            } else {
                tracker.remove(spawnViewer);
            }
        }
    }

    /**
     * Adds a view for each portal loader of any player that looks into this level, to the
     * tracker and to that player's send views, and drops viewers whose loaders went away.
     */
    private void updatePortalViewers(Map<UUID, List<CubeTrackingView>> sendViews) {
        PortalCompat.Bridge portals = PortalCompat.bridge();
        if (portals == null) {
            // Without the portal bridge, drop any leftover portal viewers.
            if (!portalViewers.isEmpty()) {
                for (PortalViewer viewer : portalViewers) tracker.remove(viewer);
                portalViewers.clear();
            }
            return;
        }
        // PortalViewer is a record, so the same loader seen again is the same tracker key. A
        // loader that moved or changed radius becomes a new key, and the old one is removed below.
        Set<PortalViewer> active = new HashSet<>();
        // Never deeper than this level's own vertical distance.
        int vertical = Math.min(verticalLoadDistance(),
                BccConfig.get().compat().immersivePortalsVerticalDistance());
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            boolean inThisLevel = player.serverLevel() == level;
            portals.forEachLoader(player, loader -> {
                if (!loader.dimension().equals(level.dimension())) return;
                int cubeY;
                if (loader.hasCenterY()) {
                    cubeY = CubePos.blockToCube(loader.centerY());
                } else {
                    // A loader without a height is placed at the surface, and only for players elsewhere.
                    if (inThisLevel) return;
                    ChunkAccess column = columnAt(loader.chunkX(), loader.chunkZ());
                    if (column == null || !column.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) return;
                    cubeY = CubePos.blockToCube(column.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8));
                }
                // A loader at the player's own spot adds nothing to the player's own view.
                if (inThisLevel
                        && loader.chunkX() == player.chunkPosition().x
                        && loader.chunkZ() == player.chunkPosition().z
                        && Math.abs(cubeY - CubePos.blockToCube(player.getBlockY())) <= 1) return;
                PortalViewer portalViewer = new PortalViewer(player.getUUID(), loader.chunkX(), loader.chunkZ(), loader.radius(), cubeY);
                active.add(portalViewer);
                tracker.update(portalViewer, CubeTrackingView.of(loader.chunkX(), cubeY, loader.chunkZ(),
                        loader.radius(), vertical, level.getMinSection(), level.getMaxSection() - 1));
                // Players in other levels get a sender here too, so their portal views have
                // somewhere to go.
                PlayerCubeSender sender = senders.computeIfAbsent(
                        player.getUUID(), id -> new PlayerCubeSender(player, level.dimension()));
                sender.updatePlayer(player);
                sendViews.computeIfAbsent(player.getUUID(), id -> new ArrayList<>(2))
                        .add(CubeTrackingView.of(loader.chunkX(), cubeY, loader.chunkZ(),
                                loader.radius(), Math.min(vertical, sender.effectiveVerticalDistance(this)),
                                level.getMinSection(), level.getMaxSection() - 1));
            });
        }
        // Drop viewers of loaders that went away.
        if (!portalViewers.equals(active)) {
            for (PortalViewer viewer : portalViewers) if (!active.contains(viewer)) tracker.remove(viewer);
            portalViewers.clear();
            portalViewers.addAll(active);
        }
    }

    /** Ground extremes of the columns around a player, looked up again every {@link #GROUND_IN_VIEW_TICKS} ticks. */
    private record GroundInView(int low, int high, long tick, int chunkX, int chunkZ, int radius) {}

    private final Map<UUID, GroundInView> groundsInView = new HashMap<>();
    private static final int GROUND_IN_VIEW_TICKS = 10;
    /** Whether cubes skip the terrain and decoration passes, or null until resolved. */
    private volatile Boolean terrainStagesSkipped;
    private final TerrainEdits terrainEdits;

    /** Cached ground extremes of the columns a player can see; null while none is known. */
    private @Nullable GroundInView groundInView(UUID player, int chunkX, int chunkZ, int radius, long now) {
        GroundInView known = groundsInView.get(player);
        // The result is reused for 10 ticks while the player stays in the same column at the same
        // radius. The now >= tick check rejects an entry stamped later than the current game time.
        if (known != null && known.chunkX() == chunkX && known.chunkZ() == chunkZ
                && known.radius() == radius && now >= known.tick()
                && now - known.tick() < GROUND_IN_VIEW_TICKS) {
            return known.low() <= known.high() ? known : null;
        }
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // This samples every other column across the view: 13 × 13 = 169 columns for a radius of
        // 12.
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                ChunkAccess column = columnAt(chunkX + dx, chunkZ + dz);
                CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
                // Columns without both ground values are left out.
                if (state != null && state.groundEstimate() != NO_GROUND && state.groundTop() != NO_GROUND) {
                    low = Math.min(low, state.groundEstimate());
                    high = Math.max(high, state.groundTop());
                }
            }
        }
        GroundInView looked = new GroundInView(low, high, now, chunkX, chunkZ, radius);
        groundsInView.put(player, looked);
        // A result where nothing is known is cached too, as low > high, and returned as null.
        return low <= high ? looked : null;
    }

    /** A view around the cube, with a slab over the ground in view when one is known. */
    private CubeTrackingView viewWithGround(int cubeX, int cubeY, int cubeZ, int horizontal, int vertical, int anchorY, @Nullable GroundInView ground) {
        int[] slab = ground == null ? null : GroundSlab.of(cubeY, vertical, horizontal, ground.low(), ground.high());
        // The load order anchor stays within the view, ground slab included.
        int lowest = slab == null ? cubeY - vertical : Math.min(cubeY - vertical, slab[0]);
        // The anchor is clamped into the view's vertical span, extended down to the slab's start,
        // so the load order is never centred outside what is loaded.
        CubeTrackingView view = CubeTrackingView.of(cubeX, cubeY, cubeZ, horizontal, vertical,
                level.getMinSection(), level.getMaxSection() - 1, Mth.clamp(anchorY, lowest, cubeY + vertical));
        return slab == null ? view : view.withGround(slab[0], slab[1]);
    }

    /**
     * The cube Y a player's load order is relative to: the surface under them when they stand
     * above it, else their own cube. The previous anchor is kept while the player stays in the
     * same cube and the new anchor is within one cube of it.
     */
    private int loadOrderAnchor(ServerPlayer player, int playerCubeY) {
        int anchor = playerCubeY;
        LevelChunk column = level.getChunkSource().getChunkNow(player.chunkPosition().x, player.chunkPosition().z);
        if (column != null && column.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            int top = column.getHeight(Heightmap.Types.WORLD_SURFACE, player.getBlockX() & 15, player.getBlockZ() & 15);
            // A height below the world means no ground here.
            if (top >= level.getMinBuildHeight()) anchor = Math.min(playerCubeY, CubePos.blockToCube(top) + 1);
        }
        int[] held = anchors.get(player.getUUID());
        // The anchor is replaced when the player changes cube or the new anchor moves by more than
        // one. Otherwise the held anchor stays, so small surface changes do not reorder loading.
        if (held == null || held[1] != playerCubeY || Math.abs(anchor - held[0]) > 1) {
            anchors.put(player.getUUID(), new int[]{anchor, playerCubeY});
            held = anchors.get(player.getUUID());
        }
        return held[0];
    }

    /**
     * Adds a non-player viewer for the given number of ticks and returns its handle for
     * {@link #removeTemporaryViewer}.
     */
    public UUID addTemporaryViewer(int cubeX, int cubeY, int cubeZ, int radius, long ticks) {
        UUID id = UUID.randomUUID();
        temporaryViewers.put(id, level.getGameTime() + ticks);
        // Cube X and Z are used directly as column coordinates.
        ChunkPos center = new ChunkPos(cubeX, cubeZ);
        // The region ticket reaches two columns past the view radius.
        int distance = radius + 2;
        temporaryRegions.put(id, new TemporaryRegion(center, distance));
        level.getChunkSource().addRegionTicket(TEMPORARY_TICKET, center, distance, id);
        tracker.update(id, CubeTrackingView.of(cubeX, cubeY, cubeZ, radius, radius,
                level.getMinSection(), level.getMaxSection() - 1));
        return id;
    }

    /** Adds a non-player viewer with the given view for the given number of ticks. */
    public UUID addTemporaryViewer(CubeTrackingView view, long ticks) {
        UUID id = UUID.randomUUID();
        updateTemporaryViewer(id, view, ticks);
        return id;
    }

    /** Adds or updates a temporary viewer, moving its load ticket when its region changes. */
    public void updateTemporaryViewer(UUID id, CubeTrackingView view, long ticks) {
        temporaryViewers.put(id, level.getGameTime() + ticks);
        ChunkPos center = new ChunkPos(view.centerX(), view.centerZ());
        int distance = view.horizontalRadius() + 2;
        TemporaryRegion before = temporaryRegions.put(id, new TemporaryRegion(center, distance));
        // The ticket is moved only when its centre or distance changes. The old ticket is removed
        // before the new one is added.
        if (before == null || !before.center().equals(center) || before.distance() != distance) {
            if (before != null) {
                level.getChunkSource().removeRegionTicket(TEMPORARY_TICKET, before.center(), before.distance(), id);
            }
            level.getChunkSource().addRegionTicket(TEMPORARY_TICKET, center, distance, id);
        }
        tracker.update(id, view);
    }

    /** Drops a temporary viewer and its load ticket early. */
    public void removeTemporaryViewer(UUID id) {
        // Unknown or already expired ids are ignored.
        if (temporaryViewers.remove(id) == null) return;
        tracker.remove(id);
        TemporaryRegion region = temporaryRegions.remove(id);
        if (region != null) {
            level.getChunkSource().removeRegionTicket(TEMPORARY_TICKET, region.center(), region.distance(), id);
        }
    }

    /** The view a player loads at the level's vertical load distance. */
    public CubeTrackingView viewFor(ServerPlayer player) {
        int horizontal = ((ChunkMapAccessor) chunkMap).bcc$getPlayerViewDistance(player);
        int vertical = verticalLoadDistance();
        int cubeX = CubePos.blockToCube(player.getBlockX());
        int cubeY = CubePos.blockToCube(player.getBlockY());
        int cubeZ = CubePos.blockToCube(player.getBlockZ());
        int anchorY = loadOrderAnchor(player, cubeY);
        boolean lodsHere = DhPresence.localLodsDrawn && !level.getServer().isDedicatedServer()
                && level.getServer().isSingleplayerOwner(player.getGameProfile());
        GroundInView ground = lodsHere
                ? null : groundInView(player.getUUID(), cubeX, cubeZ, horizontal, level.getGameTime());
        return viewWithGround(cubeX, cubeY, cubeZ, horizontal, vertical, anchorY, ground);
    }

    /** Generation work a view still waits on: pending cubes and tasks in it, plus queued regeneration work. */
    public int workLeft(CubeTrackingView view) {
        int left = 0;
        for (var it = pending.iterator(); it.hasNext(); ) {
            if (view.contains(it.nextLong())) left++;
        }
        for (Task task : inFlight.values()) {
            for (long cube : task.cubes()) { // a task counts once if any of its cubes is in view
                if (view.contains(cube)) {
                    left++;
                    break;
                }
            }
        }
        // Queued regeneration columns and requests count in full, whatever view is asked about.
        return left + regenerateColumns.size() + regenRequests.size();
    }

    /** A cube entered the view: schedule it, or hold it if it is buried. */
    private void onWanted(long cubeKey) {
        // Any eviction countdown is cancelled first; its queue entries go stale and the eviction
        // pass skips them.
        unwantedSince.remove(cubeKey);
        if (lazyTerrainReset(cubeKey)) return; // regenerates on its own here
        if (buried != null) {
            // Cubes that were full before are never held; cubes with no known state are rechecked each tick.
            Boolean finished = wasFinished(cubeKey);
            // Held cubes are not added to pending. They come back through the release paths in
            // tick.
            if (!Boolean.TRUE.equals(finished) && buried.hold(cubeKey)) {
                if (finished == null) heldUnchecked.add(cubeKey);
                return;
            }
        }
        pending.add(cubeKey);
    }

    /** A cube left the view: drop it from the queues and start the grace countdown. */
    private void onUnwanted(long cubeKey, long now) {
        pending.remove(cubeKey);
        if (buried != null) buried.forget(cubeKey);
        // A cube that leaves during a regeneration batch no longer counts toward it.
        if (!regenerating.isEmpty() && regenerating.remove(cubeKey)) regenerationProgress();
        markUnwanted(cubeKey, now);
    }

    /** Enqueues a cube for the eviction pass and its grace countdown. */
    private void markUnwanted(long cubeKey, long since) {
        // The key and stamp queues are parallel and stay in step. A newer stamp for the same key
        // makes older entries for it stale.
        unwantedSince.put(cubeKey, since);
        evictionKeys.enqueue(cubeKey);
        evictionStamps.enqueue(since);
    }

    /** The column chunk holding a cube, or {@code null}. */
    public @Nullable ChunkAccess columnFor(long cubeKey) {
        return columnAt(CubePos.x(cubeKey), CubePos.z(cubeKey));
    }

    /** The column chunk at the given horizontal position, imposter-unwrapped. */
    public @Nullable ChunkAccess columnAt(int chunkX, int chunkZ) {
        ChunkHolder holder = ((ChunkMapAccessor) chunkMap).bcc$getVisibleChunkIfPresent(ChunkPos.asLong(chunkX, chunkZ));
        if (holder == null) return null;
        ChunkAccess chunk = holder.getLatestChunk();
        // A proto chunk wrapping a promoted column is unwrapped, so callers see the live column.
        if (chunk instanceof ImposterProtoChunk imposter) {
            return imposter.getWrapped();
        }
        // Columns not yet at STRUCTURE_REFERENCES are not answered for.
        if (chunk != null && chunk.getPersistedStatus().isBefore(ChunkStatus.STRUCTURE_REFERENCES)) {
            return null;
        }
        return chunk;
    }

    /** The column as a {@link LevelChunk} when it has been promoted, for code paths that need one. */
    public @Nullable LevelChunk liveColumnFor(long cubeKey) {
        return columnFor(cubeKey) instanceof LevelChunk chunk ? chunk : null;
    }

    /** The updating holder at a column position: the handle cubes pin the column with. */
    private @Nullable ChunkHolder holderAt(int chunkX, int chunkZ) {
        return ((ChunkMapAccessor) chunkMap).bcc$getUpdatingChunkIfPresent(ChunkPos.asLong(chunkX, chunkZ));
    }

    public CubeStatus statusOf(long cubeKey) {
        ChunkAccess column = columnFor(cubeKey);
        if (column == null) return CubeStatus.EMPTY;
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        // A missing column, or one with no cubic state, reads as EMPTY.
        return state == null ? CubeStatus.EMPTY : state.status(state.indexOfSectionY(CubePos.y(cubeKey)));
    }

    private boolean inWorld(int sectionY) {
        return sectionY >= level.getMinSection() && sectionY < level.getMaxSection();
    }

    /**
     * Narrows the engine to its far-field width once the near field has read as done for
     * {@link #FAR_AFTER_TICKS} ticks and no regeneration is running, and gives back the full
     * width the moment that stops being so.
     */
    private void adjustWorkers(long now) {
        if (!throttleWorkers) return;
        int want;
        // A pending cube within priority 6, or any regeneration work, keeps the full width and
        // restarts the countdown.
        if (nearestPending <= NEAR_PRIORITY || !regenerating.isEmpty() || !regenerateColumns.isEmpty()) {
            nearCompleteSince = -1;
            want = configuredThreads;
        } else {
            if (nearCompleteSince < 0) nearCompleteSince = now;
            // The pool narrows only after 10 ticks in a row with the near field done.
            want = now - nearCompleteSince >= FAR_AFTER_TICKS ? farThreads : configuredThreads;
        }
        if (want == poolThreads) return;
        // Raise the maximum before the core and lower the core before the maximum:
        // ThreadPoolExecutor rejects a core size above the maximum.
        if (want > poolThreads) {
            workers.setMaximumPoolSize(want);
            workers.setCorePoolSize(want);
        } else {
            workers.setCorePoolSize(want);
            workers.setMaximumPoolSize(want);
        }
        poolThreads = want;
        // The in-flight cap follows the width at 16 tasks per thread, so 3 threads allow 48 tasks.
        maxWorkerTasks = want * 16;
    }

    /** Advances pending cubes toward {@link CubeStatus#FULL}, nearest first, within the time budget. */
    private void schedule(long now, long budgetNanos) {
        if (pending.isEmpty()) {
            nearestPending = Integer.MAX_VALUE;
            return;
        }
        // No capacity anywhere: nothing can be dispatched; only track the nearest pending cube
        // when the pool may narrow.
        if (!hasAnyCapacity()) {
            // nearestPending is only read for narrowing, so the walk is skipped when the pool
            // never narrows.
            nearestPending = throttleWorkers ? nearestPendingPriority() : Integer.MAX_VALUE;
            return;
        }
        // Recomputed by the walks below.
        nearestPending = Integer.MAX_VALUE;
        long deadline = System.nanoTime() + budgetNanos;
        advancedThisPass.clear();
        if (pending.size() > MAX_SCHEDULE_SCAN) {
            // Too long a backlog to scan per tick: walk the wanted cubes nearest first instead.
            scheduleNearestFirst(now, deadline);
            return;
        }
        // While noise is saturated only a few cubes are advanced; otherwise as many as the free
        // slots could use.
        boolean saturated = !hasCapacity(TaskKind.NOISE);
        // With noise saturated, at most 64 cubes are advanced; otherwise up to four per free slot.
        int maxAdvances = Math.min(pending.size(), saturated ? SATURATED_SCHEDULE_LOOK : freeSlots() * 4);
        int limit = Math.min(pending.size(), MAX_SCHEDULE_SCAN);
        long[] keys = new long[limit];
        long[] order = new long[limit]; // priority << 32 | discovery index: sorts stably
        int count = 0;
        int scanned = 0;
        for (var it = pending.iterator(); it.hasNext() && scanned < MAX_SCHEDULE_SCAN; ) {
            long key = it.nextLong();
            scanned++;
            int priority = tracker.priority(key);
            nearestPending = Math.min(nearestPending, priority);
            // Cubes in flight still count toward nearestPending.
            if (inFlight.containsKey(key)) continue;
            long failed = failedUntil.getOrDefault(key, Long.MIN_VALUE);
            if (failed > now) continue; // failure backoff
            keys[count] = key;
            // Priority goes in the high half and the scan index in the low half. Priority 3 at
            // index 17 is 3 << 32 | 17, and the (int) cast recovers 17.
            order[count] = ((long) priority << 32) | count;
            count++;
        }
        Arrays.sort(order, 0, count);
        // The loop stops as soon as no task kind has capacity, and the clock is read every fourth
        // advance.
        for (int i = 0; i < Math.min(count, maxAdvances) && hasAnyCapacity(); i++) {
            advance(keys[(int) order[i]], CubeStatus.FULL, 0);
            if ((i & 3) == 3 && System.nanoTime() > deadline) break;
        }
    }

    /**
     * Backlogs past {@link #MAX_SCHEDULE_SCAN}: advances pending cubes in the tracker's
     * nearest-first order until capacity or time runs out.
     */
    private void scheduleNearestFirst(long now, long deadline) {
        // Once noise saturates, the walk gets at most SATURATED_SCHEDULE_NANOS more.
        long[] limit = {deadline};
        int[] advanced = {0};
        boolean[] cut = {false};
        tracker.forEachNearestFirst(key -> {
            if (!pending.contains(key)) return true;
            if (nearestPending == Integer.MAX_VALUE) nearestPending = tracker.priority(key); // the sorted walk meets the nearest cube first
            if (inFlight.containsKey(key)) return true;
            if (failedUntil.getOrDefault(key, Long.MIN_VALUE) > now) return true;
            advance(key, CubeStatus.FULL, 0);
            if (!hasAnyCapacity()) return false;
            // Time and saturation are checked every fourth advance.
            if ((++advanced[0] & 3) != 0) return true;
            long t = System.nanoTime();
            if (!cut[0] && !hasCapacity(TaskKind.NOISE)) {
                cut[0] = true;
                // The first time noise saturates, the deadline is pulled in to at most 1 ms from
                // now.
                limit[0] = Math.min(limit[0], t + SATURATED_SCHEDULE_NANOS);
            }
            return t <= limit[0];
        });
    }

    /** The priority of the nearest pending cube, by a sorted walk meeting it first — or {@code MAX_VALUE} for nothing. */
    private int nearestPendingPriority() {
        int[] nearest = {Integer.MAX_VALUE};
        tracker.forEachNearestFirst(key -> {
            if (!pending.contains(key)) return true;
            nearest[0] = tracker.priority(key);
            return false;
        });
        return nearest[0];
    }

    private boolean hasCapacity(TaskKind kind) {
        return switch (kind) {
            // Generation steps share this engine's worker pool.
            case NOISE, TERRAIN, DECORATE -> workerTasksInFlight() < maxWorkerTasks;
            case LOAD -> inFlightByKind[TaskKind.LOAD.ordinal()] < MAX_LOAD_TASKS;
            case LIGHT -> inFlightByKind[TaskKind.LIGHT.ordinal()] < MAX_LIGHT_TASKS;
        };
    }

    private int workerTasksInFlight() {
        return inFlightByKind[TaskKind.NOISE.ordinal()]
                + inFlightByKind[TaskKind.TERRAIN.ordinal()]
                + inFlightByKind[TaskKind.DECORATE.ordinal()];
    }

    /** Whether the next pending cube, whatever its need, has anywhere to go. */
    private boolean hasAnyCapacity() {
        return hasCapacity(TaskKind.NOISE) || hasCapacity(TaskKind.LOAD) || hasCapacity(TaskKind.LIGHT);
    }

    /** How many more tasks could be admitted right now, across every kind. */
    private int freeSlots() {
        return Math.max(0, maxWorkerTasks - workerTasksInFlight())
                + Math.max(0, MAX_LOAD_TASKS - inFlightByKind[TaskKind.LOAD.ordinal()])
                + Math.max(0, MAX_LIGHT_TASKS - inFlightByKind[TaskKind.LIGHT.ordinal()]);
    }

    private static final int MAX_ADVANCE_DEPTH = 6;

    /**
     * Advances one cube toward {@code target}, recursing to neighbours whose results the next step needs. Returns whether the target has been reached.
     */
    private boolean advance(long key, CubeStatus target, int depth) {
        // This caps how deep the neighbour recursion runs. A cube past the cap reports not reached
        // and is picked up again by a later pass.
        if (depth > MAX_ADVANCE_DEPTH) return false;
        int sectionY = CubePos.y(key);
        if (!inWorld(sectionY)) { // outside the world: not a cube, and not pending anymore
            pending.remove(key);
            return true;
        }
        ChunkAccess column = columnFor(key);
        // The cube is not removed from pending, so it is tried again on a later pass.
        if (column == null) return false; // column not loaded yet; it re-enters scheduling
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        if (state == null) {
            pending.remove(key);
            return true; // not a cubic column: nothing to do with this cube
        }
        int index = state.indexOfSectionY(sectionY);
        CubeStatus status = state.status(index);
        if (status.isOrAfter(target)) {
            if (status == CubeStatus.FULL) pending.remove(key);
            return true;
        }
        if (inFlight.containsKey(key) || locked.contains(key)) return false;
        // Recursion through neighbours can reach the same cube many times in one pass. Only the
        // first visit does work; later ones report it as not reached.
        if (!advancedThisPass.add(key)) return false; // once per pass
        switch (status) {
            case EMPTY -> {
                if (state.wasGenerated(index)) {
                    // A cube generated before is read from disk. After MAX_FAILURES failed loads
                    // it also waits out its backoff here.
                    if (!hasCapacity(TaskKind.LOAD) || loadPaused(key)) return false;
                    submitLoad(key, column);
                } else {
                    if (!hasCapacity(TaskKind.NOISE)) return false;
                    int[] run = batchRun(key, sectionY, state, CubeStatus.EMPTY);
                    submitBatch(key, TaskKind.NOISE, column, run[0], run[1]);
                }
                // It returns false after submitting because the task is only in flight. The target
                // is not reached until its completion is applied.
                return false;
            }
            case NOISE -> {
                int[] run = batchRun(key, sectionY, state, CubeStatus.NOISE);
                int bottom = run[0];
                int top = run[1];
                boolean waiting = false; // set while a neighbour the run needs is still being made
                // Terrain for a run reads the noise of the cube just above and the cube just below
                // it.
                if (inWorld(top + 1) && !state.status(state.indexOfSectionY(top + 1)).isOrAfter(CubeStatus.NOISE)) {
                    long above = CubePos.offset(key, 0, top + 1 - sectionY, 0);
                    advance(above, CubeStatus.NOISE, depth + 1);
                    // Advancing a missing neighbour may have just submitted it, which locks it,
                    // and then the run waits. A neighbour that could not be started instead
                    // shrinks the run by one away from it: run 4..7 with cube 8 not started
                    // becomes 4..6.
                    if (locked.contains(above)) waiting = true; else top--;
                }
                if (inWorld(bottom - 1) && !state.status(state.indexOfSectionY(bottom - 1)).isOrAfter(CubeStatus.NOISE)) {
                    long below = CubePos.offset(key, 0, bottom - 1 - sectionY, 0);
                    advance(below, CubeStatus.NOISE, depth + 1);
                    if (locked.contains(below)) waiting = true; else bottom++;
                }
                if (waiting) return false;
                // The cube itself may have been trimmed off the run; it waits for a later pass.
                if (sectionY < bottom || sectionY > top) return false;
                if (!hasCapacity(TaskKind.TERRAIN)) return false;
                submitBatch(key, TaskKind.TERRAIN, column, bottom, top);
                return false;
            }
            case TERRAIN -> {
                int[] run = batchRun(key, sectionY, state, CubeStatus.TERRAIN);
                int bottom = run[0];
                int top = run[1];
                // Decoration reaches into the neighbour columns, one cube below and DECORATION_REACH_ABOVE
                // cubes above: all of those need their terrain first, and the decorated run is the part of
                // the batch whose whole reach is ready.
                int below = CubeGenerator.DECORATION_REACH_BELOW;
                int above = CubeGenerator.DECORATION_REACH_ABOVE;
                // Index i of layerReady stands for cube Y bottom - 1 + i. With bottom 4, top 7 and
                // a reach of 2 above, the array has 4 + 1 + 2 = 7 entries covering Y 3..9.
                boolean[] layerReady = new boolean[(top - bottom + 1) + below + above];
                for (int i = 0; i < layerReady.length; i++) {
                    int y = bottom - below + i;
                    boolean ready = true;
                    // Layers outside the world count as ready, so runs at the top or bottom of the
                    // world are not held up by them.
                    if (inWorld(y)) {
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                // Cubes of the run in its own column are the ones being decorated
                                // and already sit at TERRAIN. Only the other eight columns, and
                                // the layers outside the run, are advanced here.
                                if (dx == 0 && dz == 0 && y >= bottom && y <= top) continue;
                                if (!advance(CubePos.asLong(CubePos.x(key) + dx, y, CubePos.z(key) + dz), CubeStatus.TERRAIN, depth + 1)) ready = false;
                            }
                        }
                    }
                    layerReady[i] = ready;
                }
                // A cube's window starts one layer below it and spans below + above + 1 layers. In
                // that example, cube 5 reads entries 1..4, which are Y 4..7.
                if (!layersReady(layerReady, (sectionY - bottom), below + above + 1)) return false;
                int lo = sectionY;
                int hi = sectionY;
                while (lo > bottom && layersReady(layerReady, (lo - 1 - bottom), below + above + 1)) lo--;
                while (hi < top && layersReady(layerReady, (hi + 1 - bottom), below + above + 1)) hi++;
                if (!hasCapacity(TaskKind.DECORATE)) return false;
                // This is one lock per cube of the 3×3 columns over lo - 1 .. hi + above. If any
                // of them is already locked, the method returns before anything is taken, so a
                // task never holds only part of its locks.
                long[] locks = new long[9 * (hi - lo + 1 + below + above)];
                int n = 0;
                for (int y = lo - below; y <= hi + above; y++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            long neighbour = CubePos.asLong(CubePos.x(key) + dx, y, CubePos.z(key) + dz);
                            if (locked.contains(neighbour)) return false;
                            locks[n++] = neighbour;
                        }
                    }
                }
                int[][] columns = new int[9][];
                int c = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) columns[c++] = new int[]{CubePos.x(key) + dx, CubePos.z(key) + dz};
                }
                long[] cubes = new long[hi - lo + 1];
                for (int i = 0; i < cubes.length; i++) {
                    cubes[i] = CubePos.asLong(CubePos.x(key), lo + i, CubePos.z(key));
                }
                // The run dispatches as one task.
                submitGeneration(cubes[0], TaskKind.DECORATE, column, locks, columns, new CubeGenWindow(lo, hi), cubes);
                return false;
            }
            case DECORATED -> {
                // Light only runs once the column has been promoted to a live LevelChunk.
                if (!(column instanceof LevelChunk)) return false;
                // Light waits until all 26 neighbours are decorated.
                boolean ready = true;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if ((dx == 0 && dy == 0 && dz == 0) || !inWorld(sectionY + dy)) continue;
                            if (!advance(CubePos.offset(key, dx, dy, dz), CubeStatus.DECORATED, depth + 1)) ready = false;
                        }
                    }
                }
                if (ready && hasCapacity(TaskKind.LIGHT)) submitLight(key);
                return false;
            }
            case LIT -> {
                if (column instanceof LevelChunk chunk) finalizeFull(key, chunk, state, index);
                // This is true only when finalizing actually moved the cube to FULL.
                return target.isOrAfter(CubeStatus.FULL) && state.status(index) == CubeStatus.FULL;
            }
            // Statuses not handled above count as reached.
            default -> {
                return true;
            }
        }
    }

    /**
     * Whether cubes skip the terrain and decoration passes after noise: only for generators
     * whose {@link LodSurfaceSource#lodExact()} holds, unless the system property
     * {@code bcc.skipExactTerrainStages} is {@code false}. Resolved once.
     */
    private boolean terrainStagesSkipped() {
        // A race can resolve this twice, but both give the same answer, and the volatile write
        // publishes it.
        Boolean known = terrainStagesSkipped;
        if (known == null) {
            known = !"false".equals(System.getProperty("bcc.skipExactTerrainStages"))
                    && level.getChunkSource().getGenerator() instanceof LodSurfaceSource source && source.lodExact();
            terrainStagesSkipped = known;
            if (known) {
                BetterCubicChunks.LOGGER.info("Cubic level {}: the generator's terrain is exactly its described shape; cubes skip the terrain and decoration passes",
                        level.dimension().location());
            }
        }
        return known;
    }

    /** Whether every readiness flag in a layer window is set. */
    private static boolean layersReady(boolean[] layerReady, int from, int count) {
        for (int i = from; i < from + count; i++) if (!layerReady[i]) return false;
        return true;
    }

    /**
     * The bottom..top range of vertically adjacent cubes around {@code key} that can be
     * generated together: all at the wanted stage, free, not backing off after a failure,
     * and in the same generator band as the cube.
     */
    private int[] batchRun(long key, int sectionY, CubicColumnState state, CubeStatus target) {
        long now = level.getGameTime();
        int bottom = sectionY;
        int top = sectionY;
        StackedBand band = generator.bandAtSection(sectionY);
        // The run is limited by the batch height and, inside a band, by the band's own maximum
        // run.
        int limit = band == null
                ? batchHeight : Math.min(batchHeight, CubeGenerator.maxRunInBand(band));
        // The run grows downward first, then upward, and each step needs the same band (compared
        // by reference) and a batchable cube. With a batch height of 8 and four free cubes below,
        // the run takes those four, then up to three above.
        while (top - bottom + 1 < limit && generator.bandAtSection(bottom - 1) == band
                && batchable(key, bottom - 1, sectionY, state, target, now)) bottom--;
        while (top - bottom + 1 < limit && generator.bandAtSection(top + 1) == band
                && batchable(key, top + 1, sectionY, state, target, now)) top++;
        return new int[]{bottom, top};
    }

    /** Whether a cube whose failures reached {@link #MAX_FAILURES} sits out its cooldown. */
    private boolean loadPaused(long key) {
        return failures.get(key) >= MAX_FAILURES && failedUntil.getOrDefault(key, Long.MIN_VALUE) > level.getGameTime();
    }

    private boolean batchable(long key, int candidateY, int sectionY, CubicColumnState state, CubeStatus target, long now) {
        if (!inWorld(candidateY)) return false;
        long candidate = CubePos.offset(key, 0, candidateY - sectionY, 0);
        // Cubes already in a task or under a lock are left to that task.
        if (inFlight.containsKey(candidate) || locked.contains(candidate)) return false;
        // A batch only takes cubes that are pending or next to a coming cube.
        if (!pending.contains(candidate) && !isNearWanted(candidate)) return false;
        if (failedUntil.getOrDefault(candidate, Long.MIN_VALUE) > now) return false;
        int index = state.indexOfSectionY(candidateY);
        if (state.status(index) != target) return false;
        return target != CubeStatus.EMPTY || !state.wasGenerated(index); // a disk load is never batched
    }

    /** Whether the cube or one of its six face neighbours is coming. */
    private boolean isNearWanted(long key) {
        if (isComing(key)) return true;
        return isComing(CubePos.offset(key, 0, 1, 0)) || isComing(CubePos.offset(key, 0, -1, 0))
                || isComing(CubePos.offset(key, 1, 0, 0)) || isComing(CubePos.offset(key, -1, 0, 0))
                || isComing(CubePos.offset(key, 0, 0, 1)) || isComing(CubePos.offset(key, 0, 0, -1));
    }

    /** Submits a batched generation task over a vertical run, covering only its own column. */
    private void submitBatch(long key, TaskKind kind, ChunkAccess column, int bottomY, int topY) {
        int count = topY - bottomY + 1;
        long[] cubes = new long[count];
        for (int i = 0; i < count; i++) {
            cubes[i] = CubePos.asLong(CubePos.x(key), bottomY + i, CubePos.z(key));
        }
        submitGeneration(cubes[0], kind, column, cubes, new int[][]{{CubePos.x(key), CubePos.z(key)}},
                new CubeGenWindow(bottomY, topY), cubes);
    }

    /** Submits a generation task for one cube. */
    private void submitGeneration(long key, TaskKind kind, ChunkAccess column, long[] locks, int[][] columns) {
        submitGeneration(key, kind, column, locks, columns, CubeGenWindow.single(CubePos.y(key)), new long[]{key});
    }

    /** Submits one generation task: its locks, pins, and the prepared products — building happens on the worker. */
    private void submitGeneration(long key, TaskKind kind, ChunkAccess column, long[] locks, int[][] columns,
                                  CubeGenWindow window, long[] cubes) {
        ChunkHolder[] holders = new ChunkHolder[columns.length];
        Long2ObjectMap<ChunkAccess> neighbours = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            ChunkAccess neighbour = columnAt(columns[i][0], columns[i][1]);
            // Nothing is pinned or locked until every column and holder is found, so an early
            // return leaves no state behind.
            if (neighbour == null) return; // a neighbour is not there; the cube re-enters scheduling
            neighbours.put(ChunkPos.asLong(columns[i][0], columns[i][1]), neighbour);
            holders[i] = holderAt(columns[i][0], columns[i][1]);
            if (holders[i] == null) return;
        }
        // Pin the whole neighbourhood against vanilla's unloading for the task's duration.
        for (ChunkHolder holder : holders) holder.increaseGenerationRefCount();
        CubePos.y(key);
        CubeGenerator.Prepared prepared;
        try {
            // Preparing runs on the server thread; only generator.run goes to a worker.
            prepared = switch (kind) {
                case NOISE -> generator.prepare(CubeGenerator.Stage.NOISE, column, window);
                case TERRAIN -> generator.prepare(CubeGenerator.Stage.TERRAIN, column, window);
                case DECORATE -> generator.prepareDecorated(column, window.minSectionY(), window.maxSectionY(),
                        neighbours::get, null);
                default -> throw new IllegalStateException("Not a generation task: " + kind);
            };
        } catch (Throwable t) {
            // Release the pins and back off the whole run.
            for (ChunkHolder holder : holders) holder.decreaseGenerationRefCount();
            BetterCubicChunks.LOGGER.error("Cube {} {} could not be prepared",
                    CubePos.toString(key), kind, t);
            // Every cube of the run backs off, not just the first.
            for (long cube : cubes) {
                failedUntil.put(cube, level.getGameTime() + RETRY_TICKS);
            }
            return;
        }
        CubeGenerator.Prepared preparedFinal = prepared;
        // Locks and the in-flight entry are recorded before the task reaches a worker. Its
        // completion is applied only on the server tick.
        Task task = new Task(key, kind, locks, holders, cubes);
        for (long lock : locks) locked.add(lock);
        inFlight.put(key, task);
        inFlightByKind[task.kind().ordinal()]++;
        workers.execute(() -> {
            try {
                // Any throwable becomes an error completion, so applyCompleted always releases the
                // task's locks and pins.
                completed.add(new Completion(task, generator.run(preparedFinal), null, false, null));
            } catch (Throwable t) {
                completed.add(new Completion(task, null, null, false, t));
            }
        });
    }

    /** Submits an async disk load: the bytes are read by the storage, parsed in its completion callback, and only the finished {@link CubeSerializer.CubeData} crosses to the server thread. */
    private void submitLoad(long key, ChunkAccess column) {
        ChunkHolder holder = holderAt(CubePos.x(key), CubePos.z(key)); // pins the column while the read is out
        if (holder == null) return;
        holder.increaseGenerationRefCount();
        // A load locks only its own cube.
        Task task = new Task(key, TaskKind.LOAD, new long[]{key}, new ChunkHolder[]{holder}, new long[]{key});
        locked.add(key);
        inFlight.put(key, task);
        inFlightByKind[task.kind().ordinal()]++;
        int cubeX = CubePos.x(key);
        int cubeY = CubePos.y(key);
        int cubeZ = CubePos.z(key);
        // The callback may run on a storage thread, so it only parses and queues a completion.
        storage.load(cubeX, cubeY, cubeZ).whenComplete((bytes, error) -> {
            if (error != null) {
                completed.add(new Completion(task, null, null, false, error));
            } else if (bytes == null) {
                completed.add(new Completion(task, null, null, true, null)); // never written: must generate
            } else {
                try {
                    CubeSerializer.CubeData data = CubeSerializer.fromNbt(
                            CubeSerializer.fromBytes(bytes), biomes, CubePos.toString(key));
                    completed.add(new Completion(task, null, data, false, null));
                } catch (Throwable t) {
                    completed.add(new Completion(task, null, null, false, t));
                }
            }
        });
    }

    /**
     * Submits a light step for one cube: it takes no locks and completes once the light engine
     * has run every task queued for the column so far.
     */
    private void submitLight(long key) {
        ChunkHolder holder = holderAt(CubePos.x(key), CubePos.z(key)); // pins the column while light runs
        // Without an updating holder, the light step still runs, just without a pin.
        ChunkHolder[] holders = holder == null ? new ChunkHolder[0] : new ChunkHolder[]{holder};
        if (holder != null) holder.increaseGenerationRefCount();
        Task task = new Task(key, TaskKind.LIGHT, new long[0], holders, new long[]{key});
        inFlight.put(key, task);
        inFlightByKind[task.kind().ordinal()]++;
        lightEngine.waitForPendingTasks(CubePos.x(key), CubePos.z(key)).whenComplete((v, error) ->
                completed.add(new Completion(task, null, null, false, error)));
    }

    /** Applies finished tasks on the server thread, within a time budget so a burst cannot stall the tick. */
    private void applyCompleted(long budgetNanos) {
        long deadline = System.nanoTime() + budgetNanos;
        Completion completion;
        while ((completion = completed.poll()) != null) {
            Task task = completion.task();
            // Bookkeeping is released before applying, so an apply that throws cannot leave locks,
            // pins or in-flight counts behind. inFlight is keyed by the task's first cube.
            inFlight.remove(task.cubeKey());
            inFlightByKind[task.kind().ordinal()]--;
            for (long lock : task.locks()) locked.remove(lock);
            for (ChunkHolder holder : task.holders()) holder.decreaseGenerationRefCount();
            try {
                handleCompletion(completion);
            } catch (Throwable t) {
                // A throwing apply backs the task's cubes off for RETRY_TICKS.
                BetterCubicChunks.LOGGER.error("Failed to apply cube {} ({})", CubePos.toString(task.cubeKey()), task.kind(), t);
                for (long cube : task.cubes()) {
                    failedUntil.put(cube, level.getGameTime() + RETRY_TICKS);
                }
            }
            // The deadline is checked after each apply, so at least one completion is applied
            // every tick.
            if (System.nanoTime() > deadline) break;
        }
    }

    /** Forces generation forward after repeated failures: the task's stage counts as reached. */
    private void giveUp(Task task) {
        // Loads and light have no stage to skip to, so they keep retrying.
        CubeStatus status = switch (task.kind()) {
            case NOISE -> CubeStatus.NOISE;
            case TERRAIN -> CubeStatus.TERRAIN;
            case DECORATE -> CubeStatus.DECORATED;
            default -> null; // loads and light are retried instead
        };
        ChunkAccess column = columnFor(task.cubeKey());
        CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
        if (status == null || state == null) return;
        BetterCubicChunks.LOGGER.error("Cube {} {} failed {} times; carrying on without it",
                CubePos.toString(task.cubeKey()), task.kind(), MAX_FAILURES);
        for (long cube : task.cubes()) {
            int index = state.indexOfSectionY(CubePos.y(cube));
            // Raising the status lets every cube of the run continue past the failed step without
            // its output.
            state.raiseStatus(index, status);
            state.markDirty(index);
            failures.remove(cube);
        }
    }

    private void handleCompletion(Completion completion) {
        Task task = completion.task();
        long key = task.cubeKey();
        long now = level.getGameTime();
        if (completion.error() != null) {
            GenerationDeferredException deferred = GenerationDeferredException.find(completion.error());
            if (deferred != null) {
                // The generator asked for the pass to be tried later: not a failure, summarized in
                // one line every RETRY_TICKS ticks.
                deferredCubes++;
                // lastDeferredLog starts at Long.MIN_VALUE / 2, so the first deferral logs at once
                // without overflow.
                if (now - lastDeferredLog >= RETRY_TICKS) {
                    BetterCubicChunks.LOGGER.info("[{}] {} cube pass(es) deferred by the generator: {}",
                            level.dimension().location(), deferredCubes, deferred.getMessage());
                    lastDeferredLog = now;
                    deferredCubes = 0;
                }
            } else {
                // addTo returns the old count, so the first failure yields 1. Counts are kept
                // against the task's first cube.
                int failed = failures.addTo(key, 1) + 1;
                boolean generation = task.kind() != TaskKind.LOAD && task.kind() != TaskKind.LIGHT;
                // Generation failures are always logged; load and light failures only up to MAX_FAILURES times.
                if (generation || failed <= MAX_FAILURES) {
                    BetterCubicChunks.LOGGER.error("Cube {} {} failed", CubePos.toString(key), task.kind(), completion.error());
                }
                // At three failures a generation task is given up: its stage counts as reached,
                // and it returns without a backoff. Loads and light instead keep retrying every
                // RETRY_TICKS.
                if (failed >= MAX_FAILURES) {
                    giveUp(task);
                    if (generation) return;
                    if (failed == MAX_FAILURES) {
                        BetterCubicChunks.LOGGER.error("Cube {} {} failed {} times; trying again every {} ticks without logging each failure",
                                CubePos.toString(key), task.kind(), MAX_FAILURES, RETRY_TICKS);
                    }
                }
            }
            // Deferred passes back off too, though they do not count as failures.
            for (long cube : task.cubes()) {
                failedUntil.put(cube, now + RETRY_TICKS);
            }
            return;
        }
        // Success clears the failure count.
        failures.remove(key);
        ChunkAccess column = columnFor(key);
        if (column == null) return; // the column went away while the task ran
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        if (state == null) return;
        int index = state.indexOfSectionY(CubePos.y(key));
        long applyStart = System.nanoTime();
        switch (task.kind()) {
            case LOAD -> {
                // A fresh load starts the cube's light bookkeeping over.
                lightChecked.remove(key);
                lightRepairing.remove(key);
                lightLoaded.remove(key);
                lightAsNew.remove(key);
                if (completion.loadedMissing()) {
                    state.clearGenerated(index);  // nothing stored: generate it instead
                } else if (completion.loaded() != null) {
                    applier.applyLoaded(column, index, completion.loaded());
                    if (completion.loaded().status().isOrAfter(CubeStatus.LIT)) {
                        // A stored lit cube skips generation but still goes through the light step.
                        state.setStatus(index, CubeStatus.DECORATED);
                        lightLoaded.add(key);
                        if (completion.loaded().skyLight() == null) lightAsNew.add(key);
                        if (column instanceof LevelChunk && hasCapacity(TaskKind.LIGHT)) submitLight(key);
                    }
                }
            }
            case NOISE, TERRAIN, DECORATE -> {
                CubeGenResult result = completion.result();
                if (result == null) return;
                for (var delta : result.deltas) {
                    // A delta may belong to a neighbour column instead of the task's own.
                    ChunkAccess target = delta.columnKey == column.getPos().toLong()
                            ? column : columnAt(ChunkPos.getX(delta.columnKey), ChunkPos.getZ(delta.columnKey));
                    if (target == null) continue; // that column is gone
                    applier.applyDelta(target, delta, task.kind() != TaskKind.DECORATE);
                    notifyRewritten(target, delta);
                }
                CubeStatus reached = result.target;
                if (task.kind() == TaskKind.NOISE && terrainStagesSkipped()) {
                    // The noise step already made the final terrain, so the cube counts as decorated.
                    reached = CubeStatus.DECORATED;
                    // No decoration pass follows, so the column is marked as having spawned its
                    // original mobs.
                    state.setSpawnedOriginalMobs(true);
                }
                for (long cube : task.cubes()) { // every cube of a batch advanced under the same run
                    int cubeIndex = state.indexOfSectionY(CubePos.y(cube));
                    state.raiseStatus(cubeIndex, reached);
                    state.markDirty(cubeIndex);
                    CubicStats.CUBES_GENERATED.incrementAndGet();
                }
                // Tell DH once a column has decorated cubes.
                if ((task.kind() == TaskKind.DECORATE || reached == CubeStatus.DECORATED)
                        && DhPresence.active()) {
                    DhHooks.onColumnDecorated(level, column.getPos().x, column.getPos().z);
                }
                if (result.spawnedOriginalMobs) {
                    state.setSpawnedOriginalMobs(true);
                }
                CubicStats.DROPPED_WRITES.addAndGet(result.droppedWrites);
                switch (task.kind()) {
                    case NOISE -> CubicStats.NOISE.record(result.generationNanos, task.cubes().length);
                    case TERRAIN -> CubicStats.TERRAIN.record(result.generationNanos, task.cubes().length);
                    default -> CubicStats.DECORATE.record(result.generationNanos, task.cubes().length);
                }
            }
            case LIGHT -> {
                // A decorated cube gets one sky light repair check before it counts as lit.
                boolean repairing = false;
                if (state.status(index) == CubeStatus.DECORATED) {
                    // The first light completion of a decorated cube runs the one repair check. If
                    // a repair is queued, the cube gets a second light step. That step finds
                    // lightChecked already set and marks the cube LIT.
                    if (column instanceof LevelChunk chunk && (lightChecked.add(key)
                            && applier.queueSkyLightRepair(chunk, state, index, lightAsNew.remove(key)))) {
                        submitLight(key); // completes after the queued repair
                        lightRepairing.add(key);
                        repairing = true;
                    } else {
                        state.setStatus(index, CubeStatus.LIT);
                        // The non-short-circuit | clears both sets even when the first removal
                        // succeeds.
                        if (lightRepairing.remove(key) | lightLoaded.remove(key)) recheckNeighbourLight(key);
                        if (buried != null) buried.releaseOpenedInto(key, pending::add); // a fresh opening may connect held cubes to players
                    }
                }
                if (!repairing && column instanceof LevelChunk chunk && state.status(index) == CubeStatus.LIT) {
                    finalizeFull(key, chunk, state, index);
                }
            }
        }
        CubicStats.APPLY.record(System.nanoTime() - applyStart);
        for (long cube : task.cubes()) {
            // Cubes finished after leaving the view start their grace countdown.
            if (!tracker.isWanted(cube) && state.hasData(state.indexOfSectionY(CubePos.y(cube)))
                    && !unwantedSince.containsKey(cube)) {
                markUnwanted(cube, now);
            }
        }
    }

    /** Tells DH and the senders about sections a generation step rewrote. */
    private void notifyRewritten(ChunkAccess target, CubeGenResult.ColumnDelta delta) {
        CubicColumnState targetState = ((ICubicColumn) target).bcc$state();
        if (targetState == null) return;
        ChunkPos pos = target.getPos();
        if (DhPresence.active()) {
            for (int sectionIndex : delta.sections.keySet()) {
                // Sections still before DECORATED are not reported.
                if (targetState.status(sectionIndex).isOrAfter(CubeStatus.DECORATED)) {
                    DhHooks.onCubeChanged(level, pos.x, targetState.sectionYOfIndex(sectionIndex), pos.z);
                }
            }
        }
        if (senders.isEmpty()) return;
        for (int sectionIndex : delta.sections.keySet()) {
            long cube = CubePos.asLong(pos.x, targetState.sectionYOfIndex(sectionIndex), pos.z);
            for (PlayerCubeSender sender : senders.values()) sender.onCubeRewritten(cube);
        }
    }

    /** Records a section whose light data changed; handled once per tick in {@link #dispatchLightChanges}. */
    public void onSectionLightChanged(SectionPos pos) {
        synchronized (lightChangeLock) { // written by light threads, drained by the tick
            lightChanged.add(pos.asLong());
        }
    }

    /** Hands the sections whose light changed to the senders and marks the full cubes among them dirty. */
    private void dispatchLightChanges() {
        LongOpenHashSet changed;
        synchronized (lightChangeLock) {
            if (lightChanged.isEmpty()) return;
            // A fresh set is swapped in under the lock, so light threads are not held up while the
            // changes are handed out.
            changed = lightChanged;
            lightChanged = new LongOpenHashSet();
        }
        for (PlayerCubeSender sender : senders.values()) sender.onLightChanged(changed);
        for (var key : changed) {
            if (columnAt(SectionPos.x(key), SectionPos.z(key)) instanceof LevelChunk chunk
                    && ((ICubicColumn) chunk).bcc$state() instanceof CubicColumnState state) {
                int index = state.indexOfSectionY(SectionPos.y(key));
                // Only full cubes with data are saved again.
                if (state.isValidIndex(index) && state.status(index) == CubeStatus.FULL && state.hasData(index)) {
                    state.markDirty(index); // saved again with the new light
                    if (DhPresence.active()) {
                        DhHooks.onCubeLightChanged(level, SectionPos.x(key), SectionPos.y(key), SectionPos.z(key));
                    }
                }
            }
        }
    }

    /** Queues a sky light repair for full cubes whose recheck is due, within a per-tick budget. */
    private void recheckSettledLight(long now) {
        int budget = LIGHT_RECHECKS_PER_TICK;
        long deadline = System.nanoTime() + LIGHT_RECHECK_BUDGET_NANOS;
        // Due ticks are enqueued in order as game time + 200, so the head is always the earliest.
        // The loop stops at the first entry not yet due.
        while (budget > 0 && !lightRecheckDue.isEmpty() && lightRecheckDue.firstLong() <= now
                && System.nanoTime() < deadline) {
            lightRecheckDue.dequeueLong();
            long key = lightRecheckKeys.dequeueLong();
            if (columnFor(key) instanceof LevelChunk chunk
                    && ((ICubicColumn) chunk).bcc$state() instanceof CubicColumnState state) {
                int index = state.indexOfSectionY(CubePos.y(key));
                if (state.isValidIndex(index) && state.status(index) == CubeStatus.FULL) {
                    applier.queueSkyLightRepair(chunk, state, index);
                    // Only queued repairs count against the 64; skipped keys cost only time.
                    budget--;
                }
            }
        }
    }

    /** Queues a sky light repair for the full face neighbours of a cube whose light was just settled. */
    private void recheckNeighbourLight(long key) {
        for (Direction direction : Direction.values()) {
            long neighbour = CubePos.offset(key, direction.getStepX(), direction.getStepY(), direction.getStepZ());
            if (!inWorld(CubePos.y(neighbour)) || !(columnFor(neighbour) instanceof LevelChunk chunk)) continue;
            CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
            int index = state == null ? -1 : state.indexOfSectionY(CubePos.y(neighbour));
            if (state != null && state.isValidIndex(index) && state.status(index) == CubeStatus.FULL) {
                applier.queueSkyLightRepair(chunk, state, index);
            }
        }
    }

    /**
     * A cube reached FULL: create its block entities, post-process it once its neighbour
     * columns are loaded, queue a later light check and tell the senders.
     */
    private void finalizeFull(long key, LevelChunk chunk, CubicColumnState state, int index) {
        int minY = CubePos.cubeToMinBlock(CubePos.y(key));
        int maxY = minY + 15;
        // The loop iterates a copy, because IMMEDIATE creation can change the column's block
        // entity positions while it runs.
        for (BlockPos pos : new ArrayList<>(chunk.getBlockEntitiesPos())) {
            if (pos.getY() >= minY && pos.getY() <= maxY) chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
        }
        // Post-processing waits until all eight neighbour columns are loaded.
        if (neighbourColumnsLoaded(chunk)) {
            applier.postProcessCube(chunk, index);
        } else if (applier.hasPostProcessing(chunk, index)) {
            postProcessWaiting.add(key);
        }
        // FULL is set only after post-processing has run or been queued.
        state.setStatus(index, CubeStatus.FULL);
        state.markDirty(index);
        pending.remove(key);
        lightChecked.remove(key);
        // Check the light once more after the neighbourhood has had time to settle.
        lightRecheckKeys.enqueue(key);
        lightRecheckDue.enqueue(level.getGameTime() + LIGHT_RECHECK_DELAY_TICKS);
        for (PlayerCubeSender sender : senders.values()) sender.onCubeFull(key);
        if (!regenerating.isEmpty() && regenerating.remove(key)) regenerationProgress();
        if (DhPresence.active()) DhHooks.onCubeChanged(level, CubePos.x(key), CubePos.y(key), CubePos.z(key));
    }

    /** Whether all eight neighbour columns are loaded — the precondition for post-processing a cube. */
    private boolean neighbourColumnsLoaded(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if ((dx != 0 || dz != 0) && level.getChunkSource().getChunkNow(pos.x + dx, pos.z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Post-processes waiting cubes whose neighbourhood has since loaded (bounded per tick), re-queueing the rest. */
    private void retryPostProcessing() {
        int looks = Math.min(postProcessWaiting.size(), POST_PROCESS_LOOKS_PER_TICK);
        for (int i = 0; i < looks; i++) {
            long key = postProcessWaiting.removeFirstLong();
            if (columnFor(key) instanceof LevelChunk chunk && ((ICubicColumn) chunk).bcc$state() instanceof CubicColumnState state) {
                int index = state.indexOfSectionY(CubePos.y(key));
                if (!state.isValidIndex(index) || state.status(index) != CubeStatus.FULL) continue;
                if (neighbourColumnsLoaded(chunk)) {
                    applier.postProcessCube(chunk, index);
                    state.markDirty(index);
                } else {
                    postProcessWaiting.add(key);
                }
            }
        }
    }

    /** Saves and evicts cubes that have sat unwanted past the grace period, walking the queue in expiry order. */
    private void processEvictions(long now) {
        if (unwantedSince.isEmpty()) return;
        int budget = EVICTIONS_PER_TICK;
        int looks = EVICTION_LOOKS_PER_TICK;
        LongArrayList waiting = null;
        // Stamps are enqueued in nondecreasing game time, so the head is the oldest. With a grace
        // of 100, a cube unwanted at tick 1000 is first looked at on tick 1100.
        while (budget > 0 && looks > 0 && !evictionKeys.isEmpty() && now - evictionStamps.firstLong() >= EVICTION_GRACE_TICKS) {
            long key = evictionKeys.dequeueLong();
            long stamp = evictionStamps.dequeueLong();
            if (!unwantedSince.containsKey(key) || unwantedSince.get(key) != stamp) continue; // superseded by a later stamp
            looks--;
            if (tracker.isWanted(key)) {
                unwantedSince.remove(key);
                continue;
            }
            // A cube in a task, under a lock, or next to a wanted cube is kept, and its countdown
            // starts over.
            if (inFlight.containsKey(key) || locked.contains(key) || neighbourWanted(key)) {
                markUnwanted(key, now); // restart countdown
                continue;
            }
            // DH may ask to keep the cube a while longer; it is checked again next tick.
            if (DhPresence.active() && columnFor(key) instanceof LevelChunk chunk
                    && !DhHooks.beforeCubeLeaves(level, chunk, CubePos.y(key))) {
                if (waiting == null) waiting = new LongArrayList();
                waiting.add(key);
                waiting.add(stamp);
                continue;
            }
            // Only cubes that actually had data count against the 128 per tick.
            if (evictCube(key)) budget--;
            unwantedSince.remove(key);
        }
        if (waiting != null) {
            // Back to the front of the queue, in their order.
            for (int i = waiting.size() - 2; i >= 0; i -= 2) {
                evictionKeys.enqueueFirst(waiting.getLong(i));
                evictionStamps.enqueueFirst(waiting.getLong(i + 1));
            }
        }
    }

    /** Whether the cube or any of its 26 neighbours is still wanted. */
    private boolean neighbourWanted(long key) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (tracker.isWanted(CubePos.offset(key, dx, dy, dz))) return true;
                }
            }
        }
        return false;
    }

    /** Evicts a cube that left the view. */
    private boolean evictCube(long key) {
        return evictCube(key, false);
    }

    /**
     * Saves a dirty cube and drops its data, forgetting all per-cube bookkeeping for it.
     *
     * @param rebuilding the terrain is being regenerated, so its block entities are not
     *                   unloaded first and players are told the cube is rebuilding rather
     *                   than unloaded
     */
    private boolean evictCube(long key, boolean rebuilding) {
        // Per-cube bookkeeping is dropped even when there is no data to evict.
        postProcessWaiting.remove(key);
        lightChecked.remove(key);
        lightRepairing.remove(key);
        lightLoaded.remove(key);
        lightAsNew.remove(key);
        ChunkAccess column = columnFor(key);
        if (column == null) return false;
        ICubicColumn cubic = (ICubicColumn) column;
        CubicColumnState state = cubic.bcc$state();
        if (state == null) return false;
        int sectionY = CubePos.y(key);
        int index = state.indexOfSectionY(sectionY);
        if (!state.hasData(index)) return false;
        // The cube is saved before anything is removed, so the stored record still has its block
        // entities, ticks and light.
        if (state.isDirty(index)) {
            saveCube(column, state, index);
        }
        int minY = sectionY << 4;
        int maxY = minY + 15;
        // When rebuilding, the unload step is skipped and the block entities are only removed
        // below.
        if (!rebuilding && column instanceof LevelChunk chunk) LoadedCubes.unloadBlockEntities(chunk, minY, maxY);
        for (BlockPos pos : new ArrayList<>(column.getBlockEntitiesPos())) {
            if (pos.getY() >= minY && pos.getY() <= maxY) {
                column.removeBlockEntity(pos);
                cubic.bcc$dropPendingBlockEntity(pos);
            }
        }
        if (column.getBlockTicks() instanceof LevelChunkTicks<Block> liveBlockTicks)
            liveBlockTicks.removeIf(tick -> tick.pos().getY() >= minY && tick.pos().getY() <= maxY);
        if (column.getFluidTicks() instanceof LevelChunkTicks<Fluid> liveFluidTicks)
            liveFluidTicks.removeIf(tick -> tick.pos().getY() >= minY && tick.pos().getY() <= maxY);
        ShortList post = column.getPostProcessing()[index];
        if (post != null) post.clear();
        // This is read before dematerializing empties the section.
        boolean wasNonEmpty = !column.getSections()[index].hasOnlyAir();
        cubic.bcc$dematerialize(index);
        // The cube goes back to EMPTY. If it is still marked generated, advance reads it from disk
        // the next time.
        state.setStatus(index, CubeStatus.EMPTY);
        SectionPos sectionPos = SectionPos.of(column.getPos(), sectionY);
        // Null data drops both light layers for the section.
        lightEngine.queueSectionData(LightLayer.SKY, sectionPos, null);
        lightEngine.queueSectionData(LightLayer.BLOCK, sectionPos, null);
        if (wasNonEmpty) {
            // The section is empty now; tell the light engine.
            lightEngine.updateSectionStatus(sectionPos, true);
        }
        for (PlayerCubeSender sender : senders.values()) {
            if (rebuilding) sender.onCubeRebuilding(key);
            else sender.onCubeUnloaded(key);
        }
        return true;
    }

    /** Marks dirty every loaded cube of the column that holds a block entity. */
    public void markBlockEntityCubesDirty(ChunkAccess column) {
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        if (state == null) return;
        for (BlockPos pos : column.getBlockEntitiesPos()) {
            int index = state.indexOfSectionY(SectionPos.blockToSectionCoord(pos.getY()));
            if (state.isValidIndex(index) && state.hasData(index)) state.markDirty(index);
        }
    }

    /** Writes all dirty cubes of a column to disk without evicting them. */
    public void saveDirtyCubes(ChunkAccess column) {
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        if (state == null || !state.hasDirtyCubes()) return;
        BitSet dirty = state.dirtyCubes();
        for (int i = dirty.nextSetBit(0); i >= 0; i = dirty.nextSetBit(i + 1)) {
            if (state.hasData(i)) {
                saveCube(column, state, i);
            } else {
                // The data is gone (evicted): nothing left to persist.
                state.clearDirty(i);
            }
        }
    }

    private void saveCube(ChunkAccess column, CubicColumnState state, int index) {
        CubeSerializer.CubeData data = extractCubeData(column, state, index);
        byte[] bytes = CubeSerializer.toBytes(CubeSerializer.toNbt(data, biomes));
        ChunkPos pos = column.getPos();
        storage.store(pos.x, state.sectionYOfIndex(index), pos.z, bytes);
        state.clearDirty(index);
        CubicStats.CUBES_SAVED.incrementAndGet();
    }

    /**
     * Copies one cube's section, light, block entities, ticks and post-processing out of its
     * column for saving.
     */
    public CubeSerializer.CubeData extractCubeData(ChunkAccess column, CubicColumnState state, int index) {
        ICubicColumn cubic = (ICubicColumn) column;
        int sectionY = state.sectionYOfIndex(index);
        int minY = sectionY << 4;
        int maxY = minY + 15;
        // Sentinel sections are stored without block data.
        LevelChunkSection section = cubic.bcc$isSentinel(index) ? null : column.getSections()[index];
        SectionPos sectionPos = SectionPos.of(column.getPos(), sectionY);
        byte[] sky = null;
        byte[] block = null;
        if (column instanceof LevelChunk && state.status(index).isOrAfter(CubeStatus.LIT)) {
            // Light is saved only once the cube is lit.
            DataLayer skyLayer = lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(sectionPos);
            DataLayer blockLayer = lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(sectionPos);
            // Sky light is kept even when empty, but block light only when it has any.
            if (skyLayer != null) sky = skyLayer.copy().getData();
            if (blockLayer != null && !blockLayer.isEmpty()) block = blockLayer.copy().getData();
        }
        List<CompoundTag> blockEntities = new ArrayList<>();
        for (BlockPos pos : column.getBlockEntitiesPos()) {
            if (pos.getY() >= minY && pos.getY() <= maxY) {
                CompoundTag tag = column.getBlockEntityNbtForSaving(pos, level.registryAccess());
                if (tag != null) blockEntities.add(tag);
            }
        }
        long gameTime = level.getGameTime();
        List<SavedTick<Block>> blockTicks = new ArrayList<>();
        List<SavedTick<Fluid>> fluidTicks = new ArrayList<>();
        if (column.getBlockTicks() instanceof LevelChunkTicks<Block> liveBlockTicks) {
            liveBlockTicks.getAll().filter(t -> t.pos().getY() >= minY && t.pos().getY() <= maxY)
                    .forEach(t -> blockTicks.add(toSaved(t, gameTime)));
        }
        if (column.getFluidTicks() instanceof LevelChunkTicks<Fluid> liveFluidTicks) {
            liveFluidTicks.getAll().filter(t -> t.pos().getY() >= minY && t.pos().getY() <= maxY)
                    .forEach(t -> fluidTicks.add(toSaved(t, gameTime)));
        }
        ShortList post = column.getPostProcessing()[index];
        ShortArrayList list = post == null ? new ShortArrayList() : new ShortArrayList(post);
        return new CubeSerializer.CubeData(state.status(index), section, sky, block,
                blockEntities, blockTicks, fluidTicks, list, column.isLightCorrect());
    }

    private static <T> SavedTick<T> toSaved(ScheduledTick<T> tick, long gameTime) {
        // Ticks are stored as a delay from now: trigger tick 1050 at game time 1000 saves 50.
        return new SavedTick<>(tick.type(), tick.pos(), (int) (tick.triggerTick() - gameTime), tick.priority());
    }

    // === terrain regeneration =====================================================

    /** Columns whose loaded cubes must be made again because the terrain under them changed, in the order they were queued. */
    private final LongLinkedOpenHashSet regenerateColumns = new LongLinkedOpenHashSet();

    /** Players that load no cubes in this level. */
    private final Set<UUID> cubelessPlayers = new HashSet<>();

    /** Stored cubes of changed terrain to delete from disk, by column; written from any thread, flushed on the server tick. */
    private final Long2ObjectOpenHashMap<BitSet> staleStoredCubes = new Long2ObjectOpenHashMap<>();

    /** The current terrain edit epoch. */
    public long terrainEpoch() {
        return terrainEdits.epoch();
    }

    public boolean terrainStale(int chunkX, int chunkZ, long columnEpoch) {
        return terrainEdits.stale(chunkX, chunkZ, columnEpoch);
    }

    public void forgetStoredCubesLater(int chunkX, int chunkZ, BitSet storedIndices) {
        if (storedIndices.isEmpty()) return;
        long key = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (staleStoredCubes) {
            BitSet have = staleStoredCubes.get(key);
            // The first set passed for a column is stored as is, and later sets are or-ed into it.
            if (have == null) staleStoredCubes.put(key, storedIndices);
            else have.or(storedIndices);
        }
    }

    /** Opts a player out of (or back into) cube loading in this level. */
    public void setLoadsCubes(UUID player, boolean loads) {
        if (loads) cubelessPlayers.remove(player);
        else cubelessPlayers.add(player);
    }

    /** Whether the player loads this level's cubes. */
    public boolean loadsCubes(UUID player) {
        return !cubelessPlayers.contains(player);
    }

    /** Regenerates the terrain under a block box, with the changed height range unknown. */
    public void regenerateTerrain(int minX, int minZ, int maxX, int maxZ) {
        regenerateTerrain(minX, minZ, maxX, maxZ, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Regenerates the terrain under a block box: records the edit, drops cached surfaces around
     * it and queues the wanted loaded columns over it to be made again. A known changed height
     * range widens the range every queued column is cleared over.
     */
    public void regenerateTerrain(int minX, int minZ, int maxX, int maxZ, int changedMinY, int changedMaxY) {
        // A new batch starts only once the previous one has fully drained.
        if (regenerateColumns.isEmpty() && regenerating.isEmpty() && regenRequests.isEmpty()) {
            regenBatchStart = System.nanoTime();
            regenBatchCubes = 0;
            regenBatchColumns = 0;
        }
        // A minimum of Integer.MIN_VALUE or a maximum of Integer.MAX_VALUE means the range is unknown.
        boolean known = changedMinY > Integer.MIN_VALUE && changedMaxY < Integer.MAX_VALUE;
        if (known) {
            regenExtraMinY = Math.min(regenExtraMinY, changedMinY);
            regenExtraMaxY = Math.max(regenExtraMaxY, changedMaxY);
        } else {
            // Unknown range: take the generator's whole height range if it names one.
            int[] all = lodSurface != null ? lodSurface.lodHeightRange() : null;
            if (all != null) {
                changedMinY = all[0];
                changedMaxY = all[1];
                known = true;
            }
        }
        // The margins are 24 below and 56 above, so a change over Y 60..70 is reported as 36..126.
        // An unknown range stays unbounded.
        int lodMinY = known ? changedMinY - REGENERATION_BELOW_SURFACE : Integer.MIN_VALUE;
        int lodMaxY = known ? changedMaxY + REGENERATION_ABOVE_SURFACE : Integer.MAX_VALUE;
        terrainEdits.record(minX, minZ, maxX, maxZ);
        // The block box is widened by one column on each side, and >> floors negatives. For
        // example, X -1..15 covers columns -2..1.
        int cx0 = (minX >> 4) - 1;
        int cz0 = (minZ >> 4) - 1;
        int cx1 = (maxX >> 4) + 1;
        int cz1 = (maxZ >> 4) + 1;
        // Cached surfaces are dropped one column further out than the queued range.
        synchronized (columnSurface) {
            columnSurface.keySet().removeIf(key -> ChunkPos.getX(key) >= cx0 - 1 && ChunkPos.getX(key) <= cx1 + 1
                    && ChunkPos.getZ(key) >= cz0 - 1 && ChunkPos.getZ(key) <= cz1 + 1);
        }
        synchronized (columnGroundRange) {
            columnGroundRange.keySet().removeIf(key -> ChunkPos.getX(key) >= cx0 - 1 && ChunkPos.getX(key) <= cx1 + 1
                    && ChunkPos.getZ(key) >= cz0 - 1 && ChunkPos.getZ(key) <= cz1 + 1);
        }
        int columns = 0;
        for (ChunkHolder holder : chunkMapChunks()) {
            ChunkAccess chunk = holder.getLatestChunk();
            if (chunk == null) continue;
            ChunkPos pos = chunk.getPos();
            // Only wanted columns are made again now; others reset lazily once wanted.
            if (pos.x >= cx0 && pos.x <= cx1 && pos.z >= cz0 && pos.z <= cz1
                    && tracker.isColumnWanted(pos.x, pos.z)
                    && regenerateColumns.add(pos.toLong())) columns++;
        }
        // Pending cubes of the queued columns wait for their regeneration instead.
        if (columns > 0) {
            pending.removeIf(key -> regenerateColumns.contains(CubePos.columnKey(key)));
        }
        regenBatchColumns += columns;
        if (DhPresence.active()) DhHooks.terrainChanged(level, minX, minZ, maxX, maxZ, lodMinY, lodMaxY);
        if (debugLogging) {
            BetterCubicChunks.LOGGER.info("[{}] terrain changed under [{}, {}]..[{}, {}] Y {}..{}: {} loaded columns to make again, epoch {}",
                    level.dimension().location(), minX, minZ, maxX, maxZ, lodMinY, lodMaxY, columns, terrainEdits.epoch());
        }
    }

    private static final int REGENERATED_COLUMNS_PER_TICK = 192;
    /** Clock time the regeneration drain may take per tick. */
    private static final long REGENERATION_NANOS_PER_TICK = 20_000_000L;
    /** Margins, in blocks, below and above the ground over which regeneration clears cubes. */
    private static final int REGENERATION_BELOW_SURFACE = 24;
    private static final int REGENERATION_ABOVE_SURFACE = 56;

    /** The union of known changed height ranges while columns are queued. */
    private int regenExtraMinY = Integer.MAX_VALUE;
    private int regenExtraMaxY = Integer.MIN_VALUE;
    /** The current batch: cubes still to be made again, requests to hand back, and its counts. */
    private final LongOpenHashSet regenerating = new LongOpenHashSet();
    private final LongArrayList regenRequests = new LongArrayList();
    private long regenBatchStart;
    private int regenBatchCubes;
    private int regenBatchColumns;
    /** A batch that has not drained after two minutes stops being counted. */
    private static final long REGENERATION_BATCH_TIMEOUT_NANOS = 120_000_000_000L;

    /** Deletes stale stored cubes and makes queued columns again, within a per-tick budget. */
    private void processTerrainRegeneration() {
        Long2ObjectOpenHashMap<BitSet> stale = null;
        synchronized (staleStoredCubes) {
            if (!staleStoredCubes.isEmpty()) {
                stale = new Long2ObjectOpenHashMap<>(staleStoredCubes);
                staleStoredCubes.clear();
            }
        }
        if (stale != null) {
            int minSection = level.getMinSection();
            for (Long2ObjectMap.Entry<BitSet> entry : stale.long2ObjectEntrySet()) {
                int cx = ChunkPos.getX(entry.getLongKey());
                int cz = ChunkPos.getZ(entry.getLongKey());
                BitSet bits = entry.getValue();
                for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                    // Bit i is section minSection + i.
                    storage.delete(cx, minSection + i, cz);
                }
            }
        }
        if (regenerateColumns.isEmpty()) {
            if (debugLogging && !regenerating.isEmpty() && level.getGameTime() % 20 == 0) {
                logRegenerationProgress();
            }
            if (regenBatchCubes > 0 && !regenerating.isEmpty()
                    && System.nanoTime() - regenBatchStart > REGENERATION_BATCH_TIMEOUT_NANOS) {
                BetterCubicChunks.LOGGER.info("[{}] terrain regeneration: {} of {} cubes still not made again after two minutes (left the view?); giving up the count",
                        level.dimension().location(), regenerating.size(), regenBatchCubes);
                regenerating.clear();
                regenBatchCubes = 0;
                regenBatchColumns = 0;
            }
            return;
        }
        int budget = REGENERATED_COLUMNS_PER_TICK;
        long deadline = System.nanoTime() + REGENERATION_NANOS_PER_TICK;
        // Up to twice the budget of nearest columns is examined, so busy columns can be skipped
        // without leaving budget unused.
        for (long columnKey : nearestRegenerationColumns(budget * 2)) {
            if (budget <= 0 || System.nanoTime() >= deadline) break;
            if (columnBusy(columnKey)) continue; // tried again next tick
            regenerateColumns.remove(columnKey);
            int cx = ChunkPos.getX(columnKey);
            int cz = ChunkPos.getZ(columnKey);
            // A column that is no longer loaded leaves the queue without using budget.
            ChunkAccess column = columnAt(cx, cz);
            if (column != null) {
                regenerateColumn(column, cx, cz);
                budget--;
            }
        }
        // Once the queue drains, the extra height range is reset and the collected cubes are
        // handed back, counted into the batch.
        if (regenerateColumns.isEmpty()) {
            regenExtraMinY = Integer.MAX_VALUE;
            regenExtraMaxY = Integer.MIN_VALUE;
            requestRegenerated(true);
            regenerationProgress();
        }
    }

    /** Hands regenerated cubes that are still wanted back to scheduling, counting them into the batch when asked. */
    private void requestRegenerated(boolean count) {
        for (int i = 0; i < regenRequests.size(); i++) {
            long key = regenRequests.getLong(i);
            if (tracker.isWanted(key)) {
                onWanted(key);
                // Only cubes that made it back to pending are counted; held or reset ones are not.
                if (count && pending.contains(key) && regenerating.add(key)) regenBatchCubes++;
            }
        }
        regenRequests.clear();
    }

    /**
     * A wanted cube in a column older than the terrain edits over it: the column is made again
     * now when nothing else is queued or running for it, else queued. Returns whether the cube
     * is already pending again.
     */
    private boolean lazyTerrainReset(long cubeKey) {
        long epoch = terrainEdits.epoch();
        // Epoch 0 means no terrain edit was ever recorded.
        if (epoch == 0) return false;
        int cx = CubePos.x(cubeKey);
        int cz = CubePos.z(cubeKey);
        ChunkAccess column = columnAt(cx, cz);
        if (column == null) return false;
        CubicColumnState state = ((ICubicColumn) column).bcc$state();
        if (state == null || state.terrainEpoch() >= epoch) return false;
        // Columns older than the epoch but outside every edit are left as they are.
        if (terrainEdits.stale(cx, cz, state.terrainEpoch())) {
            long columnKey = ChunkPos.asLong(cx, cz);
            if (regenerateColumns.isEmpty() && !columnBusy(columnKey)) {
                // requestRegenerated calls onWanted again for this cube. The column's new epoch
                // makes the second lazy check return false, so the cube is scheduled normally and
                // not counted into a batch.
                regenerateColumn(column, cx, cz);
                requestRegenerated(false);
                return pending.contains(cubeKey);
            }
            // Otherwise the column is queued and this returns false, so the cube goes on to
            // scheduling until its column is made again.
            regenerateColumns.add(columnKey);
        }
        return false;
    }

    /**
     * Up to {@code count} queued columns nearest to any player; all of them when there are
     * no players or no more than {@code count} columns.
     */
    private long[] nearestRegenerationColumns(int count) {
        long[] keys = regenerateColumns.toLongArray();
        List<ServerPlayer> players = level.players();
        if (players.isEmpty() || keys.length <= count) return keys;
        int[] px = new int[players.size()];
        int[] pz = new int[players.size()];
        for (int p = 0; p < px.length; p++) {
            px[p] = SectionPos.blockToSectionCoord(players.get(p).getBlockX());
            pz[p] = SectionPos.blockToSectionCoord(players.get(p).getBlockZ());
        }
        long[] order = new long[keys.length];
        for (int i = 0; i < order.length; i++) {
            int cx = ChunkPos.getX(keys[i]);
            int cz = ChunkPos.getZ(keys[i]);
            int nearest = Integer.MAX_VALUE;
            for (int p = 0; p < px.length; p++) {
                // This is the Chebyshev distance, in columns, to the nearest player.
                nearest = Math.min(nearest, Math.max(Math.abs(px[p] - cx), Math.abs(pz[p] - cz)));
            }
            // The packing matches scheduling: distance in the high half, index in the low half.
            order[i] = ((long) nearest << 32) | i;
        }
        Arrays.sort(order);
        long[] nearestKeys = new long[count];
        for (int i = 0; i < count; i++) nearestKeys[i] = keys[(int) order[i]];
        return nearestKeys;
    }

    /** Logs the regeneration batch's progress: cubes left by status, pending and in flight. */
    private void logRegenerationProgress() {
        int[] byStatus = new int[CubeStatus.values().length];
        int flight = 0;
        int queued = 0;
        for (var it = regenerating.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            ChunkAccess column = columnFor(key);
            CubicColumnState state = column == null ? null : ((ICubicColumn) column).bcc$state();
            if (state != null) byStatus[state.status(state.indexOfSectionY(CubePos.y(key))).ordinal()]++;
            if (inFlight.containsKey(key)) flight++;
            if (pending.contains(key)) queued++;
        }
        StringBuilder b = new StringBuilder();
        for (CubeStatus s : CubeStatus.values()) {
            b.append(' ').append(s.name().toLowerCase(Locale.ROOT)).append('=').append(byStatus[s.ordinal()]);
        }
        BetterCubicChunks.LOGGER.info("[{}] terrain regeneration after {} ms: {} cubes left,{} | pending {} inFlight {} threads {} (all tasks in flight {})",
                level.dimension().location(), (System.nanoTime() - regenBatchStart) / 1_000_000L,
                regenerating.size(), b, queued, flight, poolThreads, inFlight.size());
    }

    /** Reports a batch once no queued column and no cube of it is left. */
    private void regenerationProgress() {
        if (regenBatchCubes > 0 && regenerateColumns.isEmpty() && regenerating.isEmpty()) {
            BetterCubicChunks.LOGGER.info("[{}] terrain regenerated: {} cubes of {} columns made again in {} ms",
                    level.dimension().location(), regenBatchCubes, regenBatchColumns,
                    (System.nanoTime() - regenBatchStart) / 1_000_000L);
            regenBatchCubes = 0;
            regenBatchColumns = 0;
        }
    }

    /** Whether a task in flight or a lock touches the column. */
    private boolean columnBusy(long columnKey) {
        // This scans every task and lock, so its cost grows with the work in flight.
        for (Task task : inFlight.values()) {
            for (long cube : task.cubes()) {
                if (CubePos.columnKey(cube) == columnKey) return true;
            }
            for (long lock : task.locks()) {
                if (CubePos.columnKey(lock) == columnKey) return true;
            }
        }
        for (var it = locked.iterator(); it.hasNext(); ) {
            if (CubePos.columnKey(it.nextLong()) == columnKey) return true;
        }
        return false;
    }

    /**
     * Throws away a column's cubes around its old and new ground, on disk too, resets its
     * light sources, heightmaps and ground, and queues the wanted cubes to be made again.
     */
    private void regenerateColumn(ChunkAccess column, int chunkX, int chunkZ) {
        ICubicColumn cubic = (ICubicColumn) column;
        CubicColumnState state = cubic.bcc$state();
        if (state == null) return;
        int count = state.sectionCount();
        int first = 0;
        int last = count - 1;
        int oldLow = Integer.MAX_VALUE;
        int oldHigh = Integer.MIN_VALUE;
        // The old ground as generation recorded it.
        if (state.groundEstimate() != Integer.MIN_VALUE && state.groundTop() != Integer.MIN_VALUE) {
            oldLow = state.groundEstimate();
            oldHigh = state.groundTop();
        }
        // Widened by the live heightmaps where they are primed.
        if (column.hasPrimedHeightmap(Heightmap.Types.MOTION_BLOCKING)
                && column.hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR)) {
            Heightmap blocking = column.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
            Heightmap floor = column.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR);
            int minBuild = column.getMinBuildHeight();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int top = blocking.getFirstAvailable(x, z);
                    // Only columns with a block above the minimum build height widen the range.
                    // One below each heightmap's first free Y gives the top block and the
                    // ocean-floor block.
                    if (top > minBuild) {
                        oldHigh = Math.max(oldHigh, top - 1);
                        oldLow = Math.min(oldLow, floor.getFirstAvailable(x, z) - 1);
                    }
                }
            }
        }
        // The new ground; without it or the old one the whole column is cleared.
        int[] fresh = columnGroundRange(chunkX, chunkZ);
        // Worked example: an old range of 60..70 and a new one of 55..80 give 31..136, which is
        // section Y 1..8, clamped into the column's index range.
        if (fresh != null && oldLow <= oldHigh) {
            int low = Math.min(oldLow, fresh[0]) - REGENERATION_BELOW_SURFACE;
            int high = Math.max(oldHigh, fresh[1]) + REGENERATION_ABOVE_SURFACE;
            // A known changed height range only widens the range.
            if (regenExtraMinY <= regenExtraMaxY) {
                low = Math.min(low, regenExtraMinY);
                high = Math.max(high, regenExtraMaxY);
            }
            first = Math.max(0, Math.min(count - 1, state.indexOfSectionY(SectionPos.blockToSectionCoord(low))));
            last = Math.max(0, Math.min(count - 1, state.indexOfSectionY(SectionPos.blockToSectionCoord(high))));
        }
        for (int index = first; index <= last; index++) {
            int sectionY = state.sectionYOfIndex(index);
            long key = CubePos.asLong(chunkX, sectionY, chunkZ);
            boolean generated = state.wasGenerated(index);
            if (state.hasData(index)) {
                // Loaded cubes are dropped without saving.
                state.clearDirty(index);
                evictCube(key, true);
            }
            // Stored cubes of the old terrain go too.
            if (generated) {
                storage.delete(chunkX, sectionY, chunkZ);
            }
            // All per-cube tables are reset, so the cube starts over as never generated.
            state.clearGenerated(index);
            state.clearFull(index);
            openFaces.remove(key);
            failedUntil.remove(key);
            failures.remove(key);
            unwantedSince.remove(key);
            pending.remove(key);
            postProcessWaiting.remove(key);
            if (buried != null) buried.forget(key);
        }
        // Sky light sources are recomputed top-down over the cleared range.
        ISkyLightSourcesExt sources = (ISkyLightSourcesExt) column.getSkyLightSources();
        for (int index = last; index >= first; index--) sources.bcc$sectionChanged(column, index);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) state.setOcclusion(x, z, Integer.MIN_VALUE);
        }
        CubeApplier.lowerHeightmapsAfterEviction(column, state, first, last);
        int[] ground = columnGroundRange(chunkX, chunkZ);
        state.setGroundEstimate(ground != null ? ground[0] : Integer.MIN_VALUE);
        state.setGroundTop(ground != null ? ground[1] : Integer.MIN_VALUE);
        state.setSpawnedOriginalMobs(false);
        // The column is stamped with the current epoch, so the lazy check does not reset it again.
        state.setTerrainEpoch(terrainEdits.epoch());
        state.markColumnDirty();
        column.setUnsaved(true);
        // These are collected after the reset, and requestRegenerated hands them to scheduling.
        for (int index = first; index <= last; index++) {
            long key = CubePos.asLong(chunkX, state.sectionYOfIndex(index), chunkZ);
            // Wanted cubes are handed back to scheduling once the column is done.
            if (tracker.isWanted(key)) regenRequests.add(key);
        }
        // Players watching the column get its new ground.
        if (column instanceof LevelChunk chunk) {
            for (ServerPlayer player : chunkMap.getPlayers(chunk.getPos(), false)) {
                Services.NETWORK.sendToPlayer(player, CubicColumnGroundPayload.of(chunk));
            }
        }
    }

    // === send =====================================================================

    /** The sending queue for a player, if it is connected to this level. */
    public @Nullable PlayerCubeSender sender(ServerPlayer player) {
        return senders.get(player.getUUID());
    }

    /** A column was sent to a player. */
    public void onColumnSent(ServerPlayer player, ChunkPos pos) {
        PlayerCubeSender sender = senders.computeIfAbsent(player.getUUID(), id -> new PlayerCubeSender(player, level.dimension()));
        sender.updatePlayer(player);
        sender.onColumnSent(pos);
    }

    /** A column left the player's tracking. */
    public void onColumnDropped(ServerPlayer player, ChunkPos pos) {
        PlayerCubeSender sender = senders.get(player.getUUID());
        if (sender != null) {
            sender.updatePlayer(player);
            sender.onColumnDropped(pos);
        }
    }

    /** Adopts the vertical view distance the player asked for. */
    public void onPlayerSettings(ServerPlayer player, int verticalViewDistance) {
        PlayerCubeSender sender = senders.computeIfAbsent(player.getUUID(), id -> new PlayerCubeSender(player, level.dimension()));
        sender.setRequestedVerticalDistance(verticalViewDistance);
    }

    public ThreadedLevelLightEngine lightEngine() {
        return lightEngine;
    }

    /**
     * Writes every dirty cube in the level to the cube store without evicting any; with
     * {@code flush}, also blocks until the store has written everything out.
     */
    public void saveAll(boolean flush) {
        for (ChunkHolder holder : chunkMapChunks()) {
            ChunkAccess chunk = holder.getLatestChunk();
            if (chunk instanceof ImposterProtoChunk imposter) chunk = imposter.getWrapped();
            if (chunk != null) {
                saveDirtyCubes(chunk);
            }
        }
        // join blocks the calling thread until the store has synchronized.
        if (flush) storage.synchronize(true).join();
    }

    private Iterable<ChunkHolder> chunkMapChunks() {
        return ((ChunkMapAccessor) chunkMap).bcc$getChunks();
    }

    /** Shuts the engine down. Saving does not happen here. */
    public void close() {
        if (closed) return;
        closed = true;
        workers.shutdown();
        try {
            // Workers get 20 seconds to finish before they are interrupted.
            if (!workers.awaitTermination(20, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        completed.clear();
        storage.close();
        if (DhPresence.active()) DhHooks.onLevelClosed(level);
        BetterCubicChunks.LOGGER.info("Cubic level {} closed: {} | {}",
                level.dimension().location(), debugSummary(), CubicStats.summary());
    }

    /** One-line state dump for the debug logs. */
    public String debugSummary() {
        return "pending=" + pending.size() + " inFlight=" + inFlight.size() + " threads=" + poolThreads + " nearest=" + nearestPending + " locked=" + locked.size()
                + " unwanted=" + unwantedSince.size() + " wanted=" + tracker.wantedCount()
                + (buried == null ? "" : " buried=" + buried.size() + " ["
                        + buried.counters() + " releasedFinished=" + releasedFinished + "]")
                + " pendingWrites=" + storage.pendingWriteCount();
    }
}
