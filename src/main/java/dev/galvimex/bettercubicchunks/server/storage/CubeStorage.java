/*
 * Runs cube loads, stores and deletes as tasks on one single-thread executor, which alone owns a
 * least-recently-used set of open region files. store and delete first put the bytes, or an
 * empty-array tombstone for a delete, into a concurrent pending map, so a load on any thread sees
 * the newest data before it reaches disk. Each write task reads that map when it runs, so several
 * stores of one cube before it runs end in one disk write. synchronize queues a task behind all
 * earlier IO, and close lets the queue drain and then closes every region.
 */
package dev.galvimex.bettercubicchunks.server.storage;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.storage.CubeRegionFile;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Asynchronous cube persistence.
 *
 * <p>All region-file IO happens on a single dedicated thread. Data passed to {@link #store} /
 * {@link #delete} is kept in memory until it is written, so a cube saved and then immediately
 * loaded is served from there.
 */
public final class CubeStorage implements AutoCloseable {
    /**
     * Once this many regions are open, the least recently used one is closed before another is
     * opened.
     */
    private static final int MAX_OPEN_REGIONS = 48;
    /**
     * Shared by all instances, so each IO thread gets a different name suffix.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    private final Path directory;
    private final Path externalDirectory;
    private final CubeRegionFile.Compressor compressor;
    private final ExecutorService executor;

    /**
     * Kept in use order: getAndMoveToFirst and putAndMoveToFirst put the latest region at the
     * front, so removeLast drops the least recently used. Not thread-safe; only tasks on the
     * executor touch it.
     */
    private final Long2ObjectLinkedOpenHashMap<CubeRegionFile> openRegions = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Maps a packed cube position to bytes not yet written, or to TOMBSTONE for a pending delete.
     * Callers on any thread put and read entries; only IO tasks remove them.
     */
    private final Map<Long, byte[]> pendingWrites = new ConcurrentHashMap<>();

    /**
     * Volatile so callers on other threads see close() at once and stop scheduling loads and
     * stores.
     */
    private volatile boolean closed;

    public CubeStorage(Path directory, CubeRegionFile.Compressor compressor, String levelName) {
        this.directory = directory;
        this.externalDirectory = directory.resolve("ext");
        this.compressor = compressor;
        // One thread runs all IO, so openRegions needs no locks and tasks for one cube run in the
        // order they were queued.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BCC-CubeIO-" + levelName + "-" + THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        });
    }

    public Path directory() {
        return this.directory;
    }

    /**
     * Loads the data of a cube; the future holds {@code null} if there is none.
     * Unless served from pending writes, the future completes on the IO thread.
     */
    public CompletableFuture<byte @Nullable []> load(int cubeX, int cubeY, int cubeZ) {
        long key = CubePos.asLong(cubeX, cubeY, cubeZ);
        byte[] pending = this.pendingWrites.get(key);
        if (pending != null) {
            // A pending delete reads as null, the same as a cube with no data.
            return CompletableFuture.completedFuture(pending == TOMBSTONE ? null : pending);
        }
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cube storage closed"));
        }
        return CompletableFuture.supplyAsync(() -> {
            // Checked again on the IO thread because a store may have arrived after the first
            // check but before this task ran.
            byte[] cached = this.pendingWrites.get(key);
            if (cached != null) {
                return cached == TOMBSTONE ? null : cached;
            }
            try {
                return region(cubeX, cubeY, cubeZ).read(
                        CubePos.cubeToLocalInRegion(cubeX),
                        CubePos.cubeToLocalInRegion(cubeY),
                        CubePos.cubeToLocalInRegion(cubeZ));
            } catch (IOException e) {
                throw new RuntimeException("Failed to read cube " + CubePos.toString(key), e);
            }
        }, this.executor);
    }

    public CompletableFuture<Void> store(int cubeX, int cubeY, int cubeZ, byte[] data) {
        long key = CubePos.asLong(cubeX, cubeY, cubeZ);
        // Put before the closed check, so the data stays readable through load even when the
        // returned future fails.
        this.pendingWrites.put(key, data);
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cube storage closed"));
        }
        // The task may find nothing to do if an earlier task already wrote this key's newer data.
        return CompletableFuture.runAsync(() -> writePending(key, cubeX, cubeY, cubeZ), this.executor);
    }

    public CompletableFuture<Void> delete(int cubeX, int cubeY, int cubeZ) {
        long key = CubePos.asLong(cubeX, cubeY, cubeZ);
        this.pendingWrites.put(key, TOMBSTONE);
        return CompletableFuture.runAsync(() -> writePending(key, cubeX, cubeY, cubeZ), this.executor);
    }

    /**
     * Compared by identity with ==, so only this instance means delete; an empty array passed to
     * store is written as data.
     */
    private static final byte[] TOMBSTONE = new byte[0];

    private void writePending(long key, int cubeX, int cubeY, int cubeZ) {
        // Takes the latest value, not the one present when the task was queued: after store(A)
        // then store(B), the first task writes B and removes it, and the second task finds null
        // and returns.
        byte[] data = this.pendingWrites.get(key);
        if (data == null) {
            return; // already written
        }
        try {
            CubeRegionFile region = region(cubeX, cubeY, cubeZ);
            int lx = CubePos.cubeToLocalInRegion(cubeX);
            int ly = CubePos.cubeToLocalInRegion(cubeY);
            int lz = CubePos.cubeToLocalInRegion(cubeZ);
            if (data == TOMBSTONE) {
                region.delete(lx, ly, lz);
            } else {
                region.write(lx, ly, lz, data);
            }
        } catch (IOException e) {
            // Logged and rethrown so the store or delete future fails; the finally block still
            // removes the entry, so the failed data is no longer served from memory.
            BetterCubicChunks.LOGGER.error("Failed to write cube {}", CubePos.toString(key), e);
            throw new RuntimeException("Failed to write cube " + CubePos.toString(key), e);
        } finally {
            // only drop the cached data if no newer write replaced it meanwhile
            this.pendingWrites.remove(key, data);
        }
    }

    private CubeRegionFile region(int cubeX, int cubeY, int cubeZ) throws IOException {
        int rx = CubePos.cubeToRegion(cubeX);
        int ry = CubePos.cubeToRegion(cubeY);
        int rz = CubePos.cubeToRegion(cubeZ);
        long key = CubePos.asLong(rx, ry, rz);

        // A hit moves the region to the front, marking it most recently used.
        CubeRegionFile region = this.openRegions.getAndMoveToFirst(key);
        if (region != null) {
            return region;
        }

        // At 48 open regions the one at the back, unused the longest, is closed to make room.
        if (this.openRegions.size() >= MAX_OPEN_REGIONS) {
            CubeRegionFile evicted = this.openRegions.removeLast();
            evicted.close();
        }

        // Each file is named from its region coordinates; every region shares the ext directory
        // and the compressor.
        region = new CubeRegionFile(this.directory.resolve(CubeRegionFile.fileName(rx, ry, rz)),
                this.externalDirectory, this.compressor);
        this.openRegions.putAndMoveToFirst(key, region);
        return region;
    }

    /** Runs after all queued IO; flushes open regions to disk if requested. Completes on the IO thread. */
    public CompletableFuture<Void> synchronize(boolean flushToDisk) {
        // The executor runs tasks in order, so this completes only after every load, store and
        // delete queued before it.
        return CompletableFuture.runAsync(() -> {
            if (flushToDisk) {
                for (CubeRegionFile region : this.openRegions.values()) {
                    try {
                        region.flush();
                    } catch (IOException e) {
                        BetterCubicChunks.LOGGER.error("Failed to flush cube region {}", region.path(), e);
                    }
                }
            }
        }, this.executor);
    }

    public int pendingWriteCount() {
        return this.pendingWrites.size();
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // Set before queuing the close task so that later loads and stores fail instead of being
        // scheduled.
        this.closed = true;
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            for (CubeRegionFile region : this.openRegions.values()) {
                try {
                    region.close();
                } catch (IOException e) {
                    BetterCubicChunks.LOGGER.error("Failed to close cube region {}", region.path(), e);
                }
            }
            this.openRegions.clear();
        }, this.executor);
        // shutdown still runs tasks already queued, so pending writes finish before the close task
        // closes the regions.
        this.executor.shutdown();
        try {
            done.join();
            // Waits up to 30 seconds for the IO thread to end, and only logs a warning if it does
            // not.
            if (!this.executor.awaitTermination(30, TimeUnit.SECONDS)) {
                BetterCubicChunks.LOGGER.warn("Cube storage IO thread did not stop in time");
            }
        } catch (Exception e) {
            BetterCubicChunks.LOGGER.error("Error while closing cube storage", e);
        }
    }
}
