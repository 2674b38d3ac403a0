/*
 * CubeStorage keeps stores and deletes in memory until an IO thread writes them through a
 * compressor, and it answers loads from those pending entries, delete tombstones included, before
 * the disk. The first test holds that thread with a latch-gated compressor to show that memory
 * answers at once, then flushes and reopens. The second stores megabyte cubes in two regions.
 */
package dev.galvimex.bettercubicchunks.server.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.storage.CubeRegionFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeStorageTest {
    @TempDir
    Path dir;

    private static final byte[] A = {1, 2, 3}, B = {4, 5}, C = {6};

    @Test
    void pendingDataAndTombstonesAreServedBeforeTheDiskAndSurviveAReopen() throws Exception {
        try (CubeStorage storage = new CubeStorage(dir, CubeRegionFile.Compressors.NONE, "t")) {
            // Closing without synchronize still puts C on disk, since the next session loads it
            // back.
            storage.store(-1, 40, 7, C);
        }
        // A compressor that holds the IO thread until released: nothing below reaches disk before.
        CountDownLatch gate = new CountDownLatch(1);
        CubeRegionFile.Compressor gated = new CubeRegionFile.Compressor() {
            // Reporting the NONE id lets the last session, opened with NONE, decode what this
            // compressor wrote.
            public byte id() { return CubeRegionFile.COMPRESSION_NONE; }
            public byte[] compress(byte[] data) throws IOException {
                // The ten-second timeout keeps a failing run from hanging; once it runs out,
                // compress goes on anyway.
                try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
                return data;
            }
            public byte[] decompress(byte[] data, int offset, int length) {
                return Arrays.copyOfRange(data, offset, offset + length);
            }
        };
        try (CubeStorage storage = new CubeStorage(dir, gated, "t")) {
            assertArrayEquals(C, storage.load(-1, 40, 7).join());
            storage.store(0, 0, 0, A);
            storage.store(17, -3, 2, B);
            storage.delete(-1, 40, 7);
            // served at once from memory: a load queued behind the held IO thread would not be done
            assertArrayEquals(A, storage.load(0, 0, 0).getNow(null));
            assertArrayEquals(B, storage.load(17, -3, 2).getNow(null));
            // getNow(C) would return C if the load were unfinished, so null proves the tombstone
            // answered at once.
            assertNull(storage.load(-1, 40, 7).getNow(C));
            gate.countDown();
            // Releasing the gate lets the queued writes run; synchronize(true) then waits for
            // them.
            storage.synchronize(true).join();
            assertEquals(0, storage.pendingWriteCount());
            assertArrayEquals(B, storage.load(17, -3, 2).join());
            assertNull(storage.load(-1, 40, 7).join());
        }
        try (CubeStorage storage = new CubeStorage(dir, CubeRegionFile.Compressors.NONE, "t")) {
            assertArrayEquals(A, storage.load(0, 0, 0).join());
            assertArrayEquals(B, storage.load(17, -3, 2).join());
            assertNull(storage.load(-1, 40, 7).join());
        }
    }

    @Test
    void oversizeCubesOfTwoRegionsKeepTheirOwnExternalFiles() {
        // 1 << 20 random bytes, 1 MiB, which NONE leaves uncompressed.
        byte[] first = new byte[1 << 20], second = new byte[1 << 20];
        new java.util.Random(1).nextBytes(first);
        new java.util.Random(2).nextBytes(second);
        try (CubeStorage storage = new CubeStorage(dir, CubeRegionFile.Compressors.NONE, "t")) {
            storage.store(0, 0, 0, first);
            storage.store(16, 0, 0, second);
            storage.synchronize(true).join();
            assertArrayEquals(first, storage.load(0, 0, 0).join());
            // Deleting the cube at x 16 must not remove the external file still serving x 0.
            storage.delete(16, 0, 0);
            storage.synchronize(true).join();
            assertArrayEquals(first, storage.load(0, 0, 0).join());
        }
    }
}
