package dev.galvimex.bettercubicchunks.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.storage.CubeRegionFile.Compressor;
import dev.galvimex.bettercubicchunks.storage.CubeRegionFile.Compressors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeRegionFileTest {
    @TempDir
    Path dir;

    // Compressible, 16 sectors when stored raw.
    private static final byte[] SMALL = "cube data ".repeat(6554).getBytes();
    // Random bytes do not compress: more than the 255 sectors a region entry can hold.
    private static final byte[] BIG = new byte[256 * CubeRegionFile.SECTOR_BYTES];

    static {
        new Random(7).nextBytes(BIG);
    }

    @Test
    void cubesRoundTripUnderEachCompressionWithOversizeOnesInExt() throws Exception {
        // lz4-java is on the class path, so LZ4 must not have fallen back to DEFLATE
        assertEquals(CubeRegionFile.COMPRESSION_LZ4, Compressors.LZ4.id());
        List<Compressor> all = List.of(Compressors.NONE, Compressors.DEFLATE, Compressors.LZ4);
        for (int i = 0; i < all.size(); i++) {
            Compressor c = all.get(i);
            Path region = dir.resolve("c" + c.id()).resolve("r.0.0.0.mcr3d"), ext = region.resolveSibling("ext");
            try (CubeRegionFile file = new CubeRegionFile(region, ext, c)) {
                file.write(3, 15, 0, SMALL);
                file.write(0, 4, 9, BIG);
                assertArrayEquals(SMALL, file.read(3, 15, 0));
                assertArrayEquals(BIG, file.read(0, 4, 9));
            }
            // the small cube was compressed unless NONE; the big one left only a pointer behind
            assertEquals(c == Compressors.NONE, Files.size(region) > SMALL.length);
            assertTrue(Files.size(region) < BIG.length);
            assertEquals(1, Files.list(ext).count());
            // payloads are decoded by their stored id, whatever compressor the file is reopened with
            try (CubeRegionFile file = new CubeRegionFile(region, ext, all.get((i + 1) % all.size()))) {
                assertArrayEquals(SMALL, file.read(3, 15, 0));
                assertArrayEquals(BIG, file.read(0, 4, 9));
            }
        }
    }

    @Test
    void deletedCubesReadBackAbsentAndTheirExtFileGoes() throws Exception {
        Path region = dir.resolve("r.0.0.0.mcr3d"), ext = dir.resolve("ext");
        try (CubeRegionFile file = new CubeRegionFile(region, ext, Compressors.DEFLATE)) {
            file.write(1, 2, 3, SMALL);
            file.write(4, 5, 6, BIG);
            file.delete(1, 2, 3);
            file.delete(4, 5, 6);
            assertNull(file.read(1, 2, 3));
            assertNull(file.read(4, 5, 6));
        }
        assertEquals(0, Files.list(ext).count());
        try (CubeRegionFile file = new CubeRegionFile(region, ext, Compressors.DEFLATE)) {
            assertFalse(file.hasCube(1, 2, 3));
            assertNull(file.read(4, 5, 6));
        }
    }
}
