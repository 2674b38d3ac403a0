package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Makes far view tiles ahead of the players on background threads, and keeps a
 * list of the tiles made so far.
 */
public final class DhCubicPregen {

    private final ServerLevel level;
    private final LodSurfaceSource source;
    private final Path folder;

    /** Tiles already made (in this run or in a previous one). */
    private final LongOpenHashSet made = new LongOpenHashSet();
    /** What I am making now. */
    private final LongOpenHashSet working = new LongOpenHashSet();
    /** What refused to be made: never again, whole run. */
    private final LongOpenHashSet failed = new LongOpenHashSet();
    /** Tiles whose decoration memory has already been handed back. */
    private final LongOpenHashSet remembered = new LongOpenHashSet();
    /** Made but not written yet: kept out of the list so I try again next time. */
    private final LongOpenHashSet unwritten = new LongOpenHashSet();
    /** Per wide detail level, the sections (2 and 4 tiles a side) that still wait
     * for their redraw. */
    private final LongOpenHashSet[] open = new LongOpenHashSet[Math.max(0, WIDE_DETAIL)];
    private long flushedAt = System.currentTimeMillis();

    /** The tiles read or made most recently, kept in memory. */
    private final LinkedHashMap<Long, AheadTile> tiles = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, AheadTile> eldest) {
            return size() > TILES_IN_MEMORY;
        }
    };

    /** Tile x, z of the players, one pair per player. */
    private volatile int[] players = new int[0];
    private volatile int radius;
    private volatile boolean closed;
    private boolean unsaved;
    private long savedAt = System.currentTimeMillis();

    private volatile boolean redrawCoarse;

    private Thread @Nullable [] workers;

    private final AtomicLong tilesSinceLog = new AtomicLong();
    private final AtomicLong tilesInAll = new AtomicLong();
    private volatile long loggedAt = System.currentTimeMillis();
    private volatile long busySince;

    /**
     * Any value but "false", or none at all, leaves it on; MEMORY follows the same rule.
     */
    private static final boolean ENABLED = !"false".equals(System.getProperty("bcc.dhAhead"));

    /**
     * Defaults to 2 threads on 8 or more processors, else 1; a set value is clamped to 1..8.
     */
    private static final int THREADS = Math.max(1, Math.min(8,
            Integer.getInteger("bcc.dhAheadThreads", Runtime.getRuntime().availableProcessors() >= 8 ? 2 : 1)));

    private static final boolean LOG = Boolean.getBoolean("bcc.dhAheadLog");

    private static final int TILES_IN_MEMORY = 256;

    private static final boolean MEMORY = !"false".equals(System.getProperty("bcc.dhAheadMemory"));

    private static final int WIDE_DETAIL = 2;

    /**
     * WeakHashMap is not thread-safe, so every access holds its lock; its weak keys let a dropped
     * level's entry be collected.
     */
    private static final Map<ServerLevel, DhCubicPregen> ACTIVE = new WeakHashMap<>();

    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    @Nullable
    static DhCubicPregen of(ServerLevel level) {
        synchronized (ACTIVE) {
            return ACTIVE.get(level);
        }
    }

    private DhCubicPregen(ServerLevel level, LodSurfaceSource source, Path folder) {
        this.level = level;
        this.source = source;
        this.folder = folder;
        for (int i = 0; i < open.length; i++) {
            open[i] = new LongOpenHashSet();
        }
    }

    /**
     * Every 16 ticks: sets up the far view made ahead for a level whose generator
     * wants one, updates where the players are and starts the workers.
     */
    public static void tick(ServerLevel level) {
        // Runs only when the game time is a multiple of 16.
        if (!ENABLED || (level.getGameTime() & 0xF) != 0) {
            return;
        }
        DhCubicPregen pregen = of(level);
        if (pregen == null) {
            // Levels without a LOD source, with exact LODs, with no radius or without cubic
            // storage get no instance and are checked again 16 ticks later.
            if (!(level.getChunkSource().getGenerator() instanceof LodSurfaceSource source)
                    || source.lodExact() || source.lodAheadRadius() <= 0
                    || !(level instanceof ICubicServerLevel cubicLevel) || cubicLevel.bcc$cubic() == null) {
                return;
            }
            // The tiles are stored in the dimension folder, beside the cubic storage.
            Path dimension = cubicLevel.bcc$cubic().storage().directory().getParent();
            pregen = new DhCubicPregen(level, source, dimension.resolve("bettercubicchunks").resolve("far-view"));
            pregen.load();
            synchronized (ACTIVE) {
                ACTIVE.put(level, pregen);
            }
        }
        // Read again on every call, so a changed radius applies at once; the value is in blocks.
        pregen.radius = Math.max(0, pregen.source.lodAheadRadius());
        List<ServerPlayer> players = level.players();
        int[] where = new int[players.size() * 2];
        // >> 7 turns block coordinates into 128-block tiles and rounds down: block -1 is tile -1,
        // block 130 is tile 1.
        for (int i = 0; i < players.size(); i++) {
            where[2 * i] = players.get(i).getBlockX() >> 7;
            where[2 * i + 1] = players.get(i).getBlockZ() >> 7;
        }
        pregen.players = where;
        // Workers start only when players are present and the radius is positive; start() ignores
        // later calls.
        if (where.length > 0 && pregen.radius > 0) {
            pregen.start();
        }
    }

    /** A level is closed: write down its list and stop its workers. */
    public static void onLevelClosed(ServerLevel level) {
        DhCubicPregen pregen;
        synchronized (ACTIVE) {
            pregen = ACTIVE.remove(level);
        }
        if (pregen != null) {
            pregen.close();
        }
    }

    /**
     * The terrain changed in the given block area: the tiles it touches (with a
     * margin of a chunk) are dropped from the list and from memory, so they are
     * made again.
     */
    public static void terrainChanged(ServerLevel level, int fromX, int fromZ, int toX, int toZ) {
        DhCubicPregen pregen = of(level);
        if (pregen == null) {
            return;
        }
        // The area grows by 16 blocks on each side before it becomes tiles: x 120..130 widens to
        // 104..146, which is tiles 0..1.
        int fromTileX = (fromX - 16) >> 7, toTileX = (toX + 16) >> 7;
        int fromTileZ = (fromZ - 16) >> 7, toTileZ = (toZ + 16) >> 7;
        LongPredicate inChange = key -> {
            int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
            return x >= fromTileX && x <= toTileX && z >= fromTileZ && z <= toTileZ;
        };
        synchronized (pregen) {
            // Dropped tiles also leave unwritten and remembered, so they are made and handed back
            // anew; the list is marked unsaved only if made changed.
            pregen.unsaved |= pregen.made.removeIf(inChange);
            pregen.unwritten.removeIf(inChange);
            pregen.remembered.removeIf(inChange);
        }
        synchronized (pregen.tiles) {
            pregen.tiles.keySet().removeIf(inChange::test);
        }
    }

    private synchronized void start() {
        // Workers are made at most once, and never after close.
        if (workers != null || closed) {
            return;
        }
        workers = new Thread[THREADS];
        for (int i = 0; i < workers.length; i++) {
            // Daemon threads, so they do not keep the JVM alive; they run at the lowest priority.
            Thread thread = new Thread(this::work, "BCC far view ahead " + (i + 1));
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            workers[i] = thread;
            thread.start();
        }
        BetterCubicChunks.LOGGER.info("The far view of {} is made ahead as the land will be within {} blocks of the players ({} thread(s); {} tiles of {} blocks a side made before)",
                level.dimension().location(), radius, THREADS, made.size(), 128);
    }

    private void work() {
        while (!closed) {
            try {
                rememberNearPlayers();
            } catch (RuntimeException | LinkageError e) {
                // The flag is static, so only the first failure of any instance is logged.
                if (FAILURE_LOGGED.compareAndSet(false, true)) {
                    BetterCubicChunks.LOGGER.error("Putting back what the decoration kept of the far view made ahead failed",
                            e);
                }
            }
            long tile = next();
            try {
                // NONE means no tile is left in range: flush and save once per run, then poll
                // every half second.
                if (tile == NONE) {
                    idle();
                    Thread.sleep(500);
                    continue;
                }
                boolean done;
                try {
                    done = make(ChunkPos.getX(tile), ChunkPos.getZ(tile));
                } catch (RuntimeException | LinkageError e) {
                    if (FAILURE_LOGGED.compareAndSet(false, true)) {
                        BetterCubicChunks.LOGGER.error("Making the far view ahead failed at tile [{}, {}]; such tiles keep the description's estimate",
                                ChunkPos.getX(tile), ChunkPos.getZ(tile), e);
                    }
                    // A tile that threw goes into failed and counts as done, so no worker picks it
                    // again this run; it never enters made.
                    synchronized (this) {
                        failed.add(tile);
                        done = true;
                    }
                }
                synchronized (this) {
                    working.remove(tile);
                }
                if (!done) {
                    // Could not be made now: try again a little later.
                    Thread.sleep(1000);
                } else {
                    tilesSinceLog.incrementAndGet();
                    tilesInAll.incrementAndGet();
                }
                progress();
                saveIfDue(false);
            } catch (InterruptedException e) {
                synchronized (this) {
                    working.remove(tile);
                }
                return;
            }
        }
    }

    /**
     * The tile nearest to any player, within the radius, that is neither made, being
     * made nor failed; it is marked as being made. NONE if there is none.
     */
    private synchronized long next() {
        int[] playerTiles = players;
        // radius is in blocks; under 128 reach is 0 and no tile is picked. 1000 blocks give reach
        // 7, so only tiles with dx² + dz² <= 49.
        int reach = radius >> 7;
        if (playerTiles.length == 0 || reach <= 0 || closed) {
            return Long.MIN_VALUE;
        }
        int[] extent = source.lodExtent();
        long best = Long.MIN_VALUE;
        // Starts one above reach², so only tiles within the circle of radius reach qualify; ties
        // keep the first tile found.
        long bestDistance = (long) reach * reach + 1;
        for (int p = 0; p + 1 < playerTiles.length; p += 2) {
            int px = playerTiles[p], pz = playerTiles[p + 1];
            // Ring by ring outwards, as long as a ring can still hold a nearer tile.
            for (int ring = 0; ring <= reach && (long) ring * ring < bestDistance; ring++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    boolean edge = dz == -ring || dz == ring;
                    // Inner rows of a ring visit only their two ends (step 2 * ring); ring 0 is
                    // the player's own tile.
                    for (int dx = -ring; dx <= ring; dx += edge || ring == 0 ? 1 : 2 * ring) {
                        long distance = (long) dx * dx + (long) dz * dz;
                        if (distance >= bestDistance) {
                            continue;
                        }
                        int x = px + dx, z = pz + dz;
                        long key = ChunkPos.asLong(x, z);
                        if (!made.contains(key) && !working.contains(key)
                                && !failed.contains(key) && inside(extent, x, z)) {
                            best = key;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        if (best != Long.MIN_VALUE) {
            // Marked within the same lock as the search, so two workers never take the same tile.
            working.add(best);
            if (busySince == 0) {
                busySince = System.currentTimeMillis();
            }
        }
        return best;
    }

    private static boolean inside(int @Nullable [] extent, int tileX, int tileZ) {
        // No extent, or one with fewer than four values, means unbounded.
        if (extent == null || extent.length < 4) {
            return true;
        }
        int minX = tileX << 7, minZ = tileZ << 7;
        // extent holds min x, min z, max x, max z in blocks, with the maxima inclusive; true when
        // the tile's 128 blocks overlap it.
        return minX + 128 > extent[0] && minX <= extent[2]
                && minZ + 128 > extent[1] && minZ <= extent[3];
    }

    /**
     * Makes one tile. false: it could not be made now — the worker tries again after
     * a short sleep.
     */
    private boolean make(int tileX, int tileZ) {
        BccCubicDhWorldGenerator generator = BccCubicDhWorldGenerator.of(level);
        // Returns false while the generator or the DH bridge is missing or cubic LODs are off; the
        // tile stays unmade and is tried again.
        if (generator == null || DhHooks.bridge() == null || !DhHooks.cubicLods()) {
            return false;
        }
        if (MEMORY) {
            // Hand back what the decoration kept of the tiles around this one first.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dz != 0) {
                        remember(tileX + dx, tileZ + dz);
                    }
                }
            }
        }
        // << 3 turns tile coordinates into chunk coordinates: tile 2 starts at chunk 16.
        AheadTile tile = generator.makeAhead(tileX << TILE_CHUNK_SHIFT, tileZ << TILE_CHUNK_SHIFT);
        // A null tile, or a close during making, leaves the tile unmade.
        if (tile == null || closed) {
            return false;
        }
        long key = ChunkPos.asLong(tileX, tileZ);
        boolean written = true;
        // An empty tile gets no file, and an older one is removed: a missing file reads as empty.
        try {
            if (!tile.isEmpty()) {
                tile.write(file(tileX, tileZ));
            } else {
                Files.deleteIfExists(file(tileX, tileZ));
            }
        } catch (IOException e) {
            written = false;
            BetterCubicChunks.LOGGER.warn("A tile of the far view made ahead could not be written ({}): it is made again next time",
                    file(tileX, tileZ), e);
        }
        synchronized (tiles) {
            tiles.put(key, tile);
        }
        synchronized (this) {
            // A fresh tile also goes into remembered, so remember() never hands its memory back.
            made.add(key);
            remembered.add(key);
            if (!written) {
                unwritten.add(key);
            }
            unsaved = true;
        }
        if (redrawCoarse) {
            // Once, when there was no list yet: the whole land is redrawn at the
            // wide detail levels.
            redrawCoarse = false;
            int[] extent = source.lodExtent();
            boolean bounded = extent != null && extent.length >= 4;
            // Without an extent the redraw spans -30,000,000..30,000,000 blocks in x and z, at all
            // heights, for detail levels 2 and up.
            generator.aheadRedraw(bounded ? extent[0] : -30_000_000, bounded ? extent[1] : -30_000_000,
                    bounded ? extent[2] : 30_000_000, bounded ? extent[3] : 30_000_000,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, 2, Integer.MAX_VALUE);
        }
        boolean land = tile.isLand();
        if (land) {
            // The tile itself is redrawn at the finest detail levels.
            int minX = tileX << 7, minZ = tileZ << 7;
            generator.aheadMade(minX, minZ, minX + 128 - 1, minZ + 128 - 1);
            // Y reaches 8 blocks beyond the tile's lowest and highest points; only detail levels 0
            // and 1 are redrawn.
            generator.aheadRedraw(minX, minZ, minX + 128 - 1, minZ + 128 - 1,
                    tile.lowest() - 8, tile.highest() + 8, 0, 1);
        }
        // The wider sections are redrawn at the coarser detail levels once all their
        // tiles are made.
        for (int i = 0; i < open.length; i++) {
            int shift = i + 1;
            int sectionX = tileX >> shift, sectionZ = tileZ >> shift;
            long section = ChunkPos.asLong(sectionX, sectionZ);
            boolean done;
            synchronized (this) {
                // Only land tiles open a section; a tile without land only finishes a section that
                // is already open.
                if (!land && !open[i].contains(section)) {
                    continue;
                }
                // complete() reads made and failed, so it runs under this lock; the redraw happens
                // outside it.
                done = complete(sectionX, sectionZ, shift);
                if (done) {
                    open[i].remove(section);
                } else {
                    open[i].add(section);
                }
            }
            if (done) {
                redrawWide(generator, i, section);
            }
        }
        flush(false);
        return true;
    }

    /** The made tile there, from memory or from its file; null if it is not made. */
    @Nullable
    AheadTile tile(int tileX, int tileZ) {
        long key = ChunkPos.asLong(tileX, tileZ);
        synchronized (this) {
            // A tile not in made returns null even if a file for it exists.
            if (!made.contains(key)) {
                return null;
            }
        }
        synchronized (tiles) {
            AheadTile tile = tiles.get(key);
            if (tile != null) {
                return tile;
            }
        }
        // A missing file means the tile was empty when made, so EMPTY is returned and cached.
        AheadTile tile = AheadTile.EMPTY;
        Path file = file(tileX, tileZ);
        if (Files.exists(file)) {
            try {
                tile = AheadTile.read(file);
            } catch (IOException | RuntimeException e) {
                // An unreadable tile is made again.
                synchronized (this) {
                    // Removed from made so that next() makes it again, and the saved list leaves
                    // it out.
                    made.remove(key);
                    unsaved = true;
                }
                return null;
            }
        }
        synchronized (tiles) {
            tiles.put(key, tile);
        }
        return tile;
    }

    /**
     * Tile (-1, 40) goes to r.-1.1/t.-1.40.bin; >> 5 rounds negative coordinates down.
     */
    private Path file(int tileX, int tileZ) {
        // Folders of 32 x 32 tiles, so no folder gets too many files.
        return folder.resolve("r." + (tileX >> 5) + "." + (tileZ >> 5))
                .resolve("t." + tileX + "." + tileZ + ".bin");
    }

    /** Hands what the decoration kept of a made tile back to the source, once. */
    private void remember(int tileX, int tileZ) {
        long key = ChunkPos.asLong(tileX, tileZ);
        synchronized (this) {
            // remembered.add under the lock lets only one thread hand a tile back; a tile not yet
            // made is skipped and may be handed back later.
            if (!made.contains(key) || !remembered.add(key)) {
                return;
            }
        }
        AheadTile tile = tile(tileX, tileZ);
        if (tile == null) {
            return;
        }
        // A one-element array lets the lambda count.
        int[] chunks = new int[1];
        tile.forEachMemory(tileX, tileZ, (chunkX, chunkZ, memory) -> {
            source.lodAheadRemember(level, chunkX, chunkZ, memory);
            chunks[0]++;
        });
        if (LOG && chunks[0] > 0) {
            BetterCubicChunks.LOGGER.info("Far view ahead: what the decoration kept of tile [{}, {}] put back ({} chunks)",
                    tileX, tileZ, chunks[0]);
        }
    }

    private void rememberNearPlayers() {
        if (!MEMORY) {
            return;
        }
        int[] playerTiles = players;
        for (int p = 0; p + 1 < playerTiles.length; p += 2) {
            // MEMORY_REACH 4 covers 9 x 9 = 81 tiles round each player on every loop of every
            // worker; remember() returns early for tiles already done.
            for (int dz = -MEMORY_REACH; dz <= MEMORY_REACH; dz++) {
                for (int dx = -MEMORY_REACH; dx <= MEMORY_REACH; dx++) {
                    remember(playerTiles[p] + dx, playerTiles[p + 1] + dz);
                }
            }
        }
    }

    /** Whether every tile of the section inside the extent is made or failed. */
    private boolean complete(int sectionX, int sectionZ, int shift) {
        int[] extent = source.lodExtent();
        // Shift 1 checks 2 x 2 tiles and shift 2 checks 4 x 4; tiles outside the extent count as
        // done.
        for (int dz = 0; dz < 1 << shift; dz++) {
            for (int dx = 0; dx < 1 << shift; dx++) {
                int x = (sectionX << shift) + dx;
                int z = (sectionZ << shift) + dz;
                long key = ChunkPos.asLong(x, z);
                if (!made.contains(key) && !failed.contains(key) && inside(extent, x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void redrawWide(BccCubicDhWorldGenerator generator, int index, long section) {
        // Seven more bits turn tiles into blocks: index 0 spans 256 blocks and index 1 spans 512.
        // Section (1, -1) at index 0 covers x 256..511, z -256..-1.
        int shift = index + 1 + 7;
        int minX = ChunkPos.getX(section) << shift;
        int minZ = ChunkPos.getZ(section) << shift;
        // Detail level 2 for index 0 and 3 for index 1, at all heights.
        int detail = WIDE_DETAIL + index;
        generator.aheadRedraw(minX, minZ, minX + (1 << shift) - 1, minZ + (1 << shift) - 1,
                Integer.MIN_VALUE, Integer.MAX_VALUE, detail, detail);
    }

    /** Tiles are 8 chunks (128 blocks) a side. */
    private static final int TILE_CHUNK_SHIFT = 3;

    /** How many tiles round each player get their decoration memory handed back. */
    private static final int MEMORY_REACH = 4;

    private static final long FLUSH_EVERY_MS = 20_000;

    /** Redraws the sections still waiting, at most every FLUSH_EVERY_MS unless now. */
    private void flush(boolean now) {
        long[][] waiting = new long[open.length][];
        // Snapshot and clear under the lock, redraw outside it; with now false it returns if the
        // last flush was under 20 s ago.
        synchronized (this) {
            if (!now && System.currentTimeMillis() - flushedAt < FLUSH_EVERY_MS) {
                return;
            }
            flushedAt = System.currentTimeMillis();
            for (int i = 0; i < open.length; i++) {
                waiting[i] = open[i].toLongArray();
                open[i].clear();
            }
        }
        BccCubicDhWorldGenerator generator = BccCubicDhWorldGenerator.of(level);
        if (generator == null || closed) {
            return;
        }
        for (int i = 0; i < waiting.length; i++) {
            for (long section : waiting[i]) {
                redrawWide(generator, i, section);
            }
        }
    }

    private static final long NONE = Long.MIN_VALUE;

    /** When the workers run out of tiles: logs the run, redraws what waits and saves
     * the list. */
    private void idle() {
        // A cheap check without the lock, then again under it, so only one worker logs, flushes
        // and saves per run.
        long since = busySince;
        if (since == 0) {
            return;
        }
        synchronized (this) {
            // While other workers are still making tiles, the run stays open.
            if (!working.isEmpty() || busySince == 0) {
                return;
            }
            busySince = 0;
        }
        long count = tilesInAll.getAndSet(0);
        if (count > 0) {
            BetterCubicChunks.LOGGER.info("The far view of {} is made within {} blocks of the players: {} tiles in {} s",
                    level.dimension().location(), radius, count, (System.currentTimeMillis() - since) / 1000);
        }
        flush(true);
        saveIfDue(true);
    }

    private void progress() {
        if (!LOG) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = loggedAt;
        // Logs at most every 10 s; loggedAt is checked again under the lock so only one worker
        // logs.
        if (now - last < 10_000) {
            return;
        }
        int madeNow;
        synchronized (this) {
            if (loggedAt != last) {
                return;
            }
            loggedAt = now;
            madeNow = made.size();
        }
        BetterCubicChunks.LOGGER.info("Far view ahead: {} tiles in {} s; {} tiles made in all",
                tilesSinceLog.getAndSet(0), (now - last) / 1000, madeNow);
    }

    private static final long SAVE_EVERY_MS = 30_000;

    private static final int FILE_MAGIC = 0x42434641;

    private static final int FILE_VERSION = 2;

    private void load() {
        Path list = folder.resolve("made.bin");
        if (!Files.exists(list)) {
            // No list yet: the whole land gets a coarse redraw with the first tile.
            redrawCoarse = true;
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(list)))) {
            // A list with another magic, version or tile size (16 << 3 = 128 blocks) is ignored:
            // made stays empty, so the tiles are made again, with no coarse redraw.
            if (in.readInt() != FILE_MAGIC || in.readInt() != FILE_VERSION
                    || in.readInt() != 16 << TILE_CHUNK_SHIFT) {
                return;
            }
            int count = in.readInt();
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    made.add(in.readLong());
                }
            }
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.warn("The list of the far view made ahead could not be read ({}): the land round the players is made again",
                    list, e);
            synchronized (this) {
                // A list cut short is dropped whole, never used in part.
                made.clear();
            }
        }
    }

    private void saveIfDue(boolean now) {
        long[] keys;
        synchronized (this) {
            if (!unsaved || (!now && System.currentTimeMillis() - savedAt < SAVE_EVERY_MS)) {
                return;
            }
            unsaved = false;
            savedAt = System.currentTimeMillis();
            // Tiles whose file could not be written are left out of the list, so they
            // are made again next time.
            LongOpenHashSet kept = made;
            if (!unwritten.isEmpty()) {
                // A copy, so made keeps the unwritten tiles for this run and they are not made
                // again until the next load.
                kept = new LongOpenHashSet(made);
                kept.removeAll(unwritten);
            }
            keys = kept.toLongArray();
        }
        Path list = folder.resolve("made.bin");
        try {
            Files.createDirectories(folder);
            // Written to a side file and then moved over the old list, so a failed write leaves
            // the old list in place.
            Path part = folder.resolve("made.bin.part");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(part)))) {
                out.writeInt(FILE_MAGIC);
                out.writeInt(FILE_VERSION);
                out.writeInt(16 << TILE_CHUNK_SHIFT);
                out.writeInt(keys.length);
                for (long key : keys) {
                    out.writeLong(key);
                }
            }
            Files.move(part, list, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.warn("The list of the far view made ahead could not be written ({})", list, e);
            synchronized (this) {
                // Marked unsaved again so that a later call tries once more.
                unsaved = true;
            }
        }
    }

    /** Stops the workers and saves the list. */
    private void close() {
        // Set before the interrupts so the workers leave their loops.
        closed = true;
        Thread[] shut;
        synchronized (this) {
            shut = workers;
        }
        if (shut != null) {
            for (Thread worker : shut) {
                worker.interrupt();
            }
            for (Thread worker : shut) {
                try {
                    // Each worker is waited on for up to 3 s; an interrupted close restores its
                    // flag and stops waiting.
                    worker.join(3_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The list is saved even if a worker outlived its wait.
        saveIfDue(true);
    }
}
