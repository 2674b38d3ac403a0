/*
 * Keeps an epoch-stamped list of edited block rectangles for one dimension, persisted to a
 * little-endian file, so a caller holding an older epoch can ask whether a chunk was touched since
 * then. The constructor loads the file; each record increments the epoch, appends, compacts if
 * over the cap and rewrites the whole file; stale scans newest-first. record and stale are
 * synchronized, while epoch() reads the volatile field without the lock.
 */
package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A small persistent journal of recorded terrain edits. */
public final class TerrainEdits
{
    /**
     * Cap on journal length; once exceeded, the older half is merged into a single bounding entry.
     */
    private static final int MAX_ENTRIES = 4096;

    /**
     * Inclusive block-coordinate rectangle in X/Z, stamped with the epoch value it was recorded
     * under.
     */
    private record Edit(int minX, int minZ, int maxX, int maxZ, long epoch) {}

    private final Path file;
    private final List<Edit> edits = new ArrayList<>();
    /**
     * Volatile so epoch() can be read without taking the lock that record and stale hold.
     */
    private volatile long epoch;

    public TerrainEdits(Path dimensionPath)
    {
        this.file = dimensionPath.resolve("terrain-edits.dat");
        this.load();
    }

    /** The current edit epoch. */
    public long epoch() { return this.epoch; }

    /** Records an edit that changed state inside the given block region. */
    public synchronized long record(int minX, int minZ, int maxX, int maxZ)
    {
        this.epoch++;
        this.edits.add(new Edit(minX, minZ, maxX, maxZ, this.epoch));
        // Example: at 4097 entries half is 2048; those oldest 2048 collapse into one box covering
        // all of them, stamped with their largest epoch, leaving 2050 entries. The merged box
        // stays first, so the list remains in ascending epoch order, which the early break in
        // stale depends on.
        if (this.edits.size() > MAX_ENTRIES) {
            int half = this.edits.size() / 2;
            int lx = Integer.MAX_VALUE, lz = Integer.MAX_VALUE;
            int hx = Integer.MIN_VALUE, hz = Integer.MIN_VALUE;
            long e = 0L;
            for (int i = 0; i < half; i++) {
                Edit old = this.edits.get(i);
                lx = Math.min(lx, old.minX); lz = Math.min(lz, old.minZ);
                hx = Math.max(hx, old.maxX); hz = Math.max(hz, old.maxZ);
                e = Math.max(e, old.epoch);
            }
            List<Edit> kept = new ArrayList<>(this.edits.subList(half, this.edits.size()));
            this.edits.clear();
            this.edits.add(new Edit(lx, lz, hx, hz, e));
            this.edits.addAll(kept);
        }
        // The whole journal is rewritten on every edit; a write failure is only logged, and memory
        // keeps the new state.
        this.save();
        return this.epoch;
    }

    /**
     * Whether any edit newer than the given epoch touches the chunk or lies within one chunk of it.
     */
    public synchronized boolean stale(int chunkX, int chunkZ, long columnEpoch)
    {
        // Fast path: with no epoch newer than the column's, nothing needs scanning.
        if (columnEpoch >= this.epoch) return false;
        // Chunk to block span, e.g. chunkX=-1 gives minX=-16, maxX=-1.
        int minX = chunkX << 4, minZ = chunkZ << 4;
        int maxX = minX + 15, maxZ = minZ + 15;
        for (int i = this.edits.size() - 1; i >= 0; i--) {
            Edit e = this.edits.get(i);
            // Entries are in ascending epoch order, so the first one not newer than the column
            // ends the scan.
            if (e.epoch <= columnEpoch) break;
            // Recorded regions are inflated by one chunk in each direction.
            if (e.maxX + 16 >= minX && e.minX - 16 <= maxX && e.maxZ + 16 >= minZ && e.minZ - 16 <= maxZ) return true;
        }
        return false;
    }

    private void load()
    {
        // With no file, the journal starts empty at epoch 0.
        if (!Files.isRegularFile(this.file)) return;
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(this.file)).order(ByteOrder.LITTLE_ENDIAN);
            int version = b.getInt();
            if (version != 1) return;
            this.epoch = b.getLong();
            int count = b.getInt();
            // Each entry is four ints plus a long, 24 bytes; the remaining check stops at a
            // truncated tail instead of failing.
            for (int i = 0; i < count && b.remaining() >= 24; i++) {
                this.edits.add(new Edit(b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getLong()));
            }
        } catch (IOException | RuntimeException e) {
            BetterCubicChunks.LOGGER.warn("Could not read the terrain edit journal {}; starting afresh", this.file, e);
            this.edits.clear();
            // Whatever epoch was read is kept, raised to at least 1, while the entries are
            // dropped.
            this.epoch = Math.max(this.epoch, 1L);
        }
    }

    private void save()
    {
        // 16-byte header: int version, long epoch, int entry count.
        ByteBuffer b = ByteBuffer.allocate(16 + this.edits.size() * 24).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putLong(this.epoch).putInt(this.edits.size());
        for (Edit e : this.edits) {
            b.putInt(e.minX).putInt(e.minZ).putInt(e.maxX).putInt(e.maxZ).putLong(e.epoch);
        }
        try {
            Files.createDirectories(this.file.getParent());
            Files.write(this.file, b.array());
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.warn("Could not write the terrain edit journal {}", this.file, e);
        }
    }
}
