/*
 * Stores up to 4096 compressed cubes in one sector-addressed region file, keeping an in-memory
 * copy of the 32 KiB header and a bitmap of occupied sectors that the constructor rebuilds from
 * the header on each open. A cube is found by its region index, whose header word packs a start
 * sector and a sector count. read follows that word to the payload and hands the bytes to the
 * codec named by the stored id. write compresses with the configured codec, picks sectors, writes
 * the payload and only then rewrites that cube's header word and timestamp. Payloads needing more
 * than 255 sectors go to their own file, with a one-sector marker left in the region.
 */
package dev.galvimex.bettercubicchunks.storage;

import dev.galvimex.bettercubicchunks.core.CubePos;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A cube region file ("{@code .mcr3d}").
 *
 * <p>A cube region holds up to {@value #ENTRIES} cubes. The file stores their compressed payloads inside
 * sector-aligned storage. The fixed header consists of 8 sectors:
 * 4096 big-endian offset/size entries and 4096 timestamps.</p>
 *
 * <p>Normal payloads start with {@code [int32 length][byte compression][payload]}; the length includes the compression
 * byte. If the encoded payload needs more than 255 sectors, the region file contains a compact pointer payload instead
 * and the real cube is stored in a separate {@code .mcc} file in the external directory. The implementation uses
 * positional reads and writes and a small sector bitmap for allocation.</p>
 */
public final class CubeRegionFile implements AutoCloseable {

    public static final int SECTOR_BYTES = 4096;
    public static final int ENTRIES = 4096;

    private static final int HEADER_ENTRY_BYTES = Integer.BYTES;
    private static final int OFFSETS_BYTES = ENTRIES * HEADER_ENTRY_BYTES;
    private static final int TIMESTAMPS_BYTES = ENTRIES * HEADER_ENTRY_BYTES;
    private static final int HEADER_BYTES = OFFSETS_BYTES + TIMESTAMPS_BYTES;
    /**
     * The header is 4096 offset words plus 4096 timestamp words, 32768 bytes, so it fills exactly
     * 8 sectors and payloads start at sector 8.
     */
    private static final int HEADER_SECTORS = HEADER_BYTES / SECTOR_BYTES;
    /**
     * A header word keeps the sector count in its low 8 bits, so 255 is the longest run a cube can
     * occupy inline.
     */
    private static final int MAX_INLINE_SECTORS = 0xFF;

    /**
     * Five bytes: the int32 length followed by the compression id byte.
     */
    private static final int PAYLOAD_HEADER = Integer.BYTES + Byte.BYTES;
    /**
     * Set on the stored compression id to mark an external payload; codec ids must stay below this
     * bit, because read masks it off to recover the id.
     */
    private static final int EXTERNAL_FLAG = 0x80;

    public static final byte COMPRESSION_NONE = 1;
    public static final byte COMPRESSION_DEFLATE = 2;
    public static final byte COMPRESSION_LZ4 = 3;

    private final Path path;
    private final Path externalDirectory;
    private final FileChannel channel;
    /**
     * Offset words sit at byte 4 * index and timestamps at 16384 + 4 * index; a direct buffer
     * starts zeroed, which is exactly what writeHeader puts into a new file.
     */
    private final ByteBuffer header = ByteBuffer.allocateDirect(HEADER_BYTES).order(ByteOrder.BIG_ENDIAN);
    /**
     * One bit per sector, set for the header and for every run a header word points at; it lives
     * only in memory and is rebuilt by the constructor.
     */
    private final BitSet usedSectors = new BitSet();
    /**
     * Used for every write; reads also accept payloads tagged with any other id that
     * Compressors.byId knows.
     */
    private final Compressor compressor;

    public CubeRegionFile(Path path, Path externalDirectory, Compressor compressor) throws IOException {
        this.path = path;
        this.externalDirectory = externalDirectory;
        this.compressor = compressor;
        Files.createDirectories(path.getParent());
        this.channel = FileChannel.open(path,
            StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);

        long fileSize = channel.size();
        // Header sectors are marked first so allocate never hands them out.
        usedSectors.set(0, HEADER_SECTORS);
        // A new empty file gets an all-zero header, meaning no cubes are stored.
        if (fileSize == 0L) {
            writeHeader();
            return;
        }
        // The channel is closed before throwing because the half-built object never reaches the
        // caller, so nobody else could close it.
        if (fileSize < HEADER_BYTES) {
            channel.close();
            throw new IOException("Cube region " + path + " is truncated (" + fileSize + " bytes)");
        }

        header.clear();
        try {
            readFully(header, 0L);
        } catch (IOException e) {
            // Closed here for the same reason; a failure while closing is attached to the read
            // error instead of replacing it.
            try {
                channel.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        header.flip();
        // Rounds up so a partial last sector counts: a 40000-byte file spans 10 sectors.
        long totalSectors = (fileSize + SECTOR_BYTES - 1L) / SECTOR_BYTES;
        for (int index = 0; index < ENTRIES; index++) {
            int packed = header.getInt(index * HEADER_ENTRY_BYTES);
            if (packed == 0) {
                continue;
            }
            int sectorOffset = sectorOffset(packed);
            int sectorCount = sectorCount(packed);
            // Entries that point into the header, have a zero count or run past the end of the
            // file are zeroed in the in-memory header only; the file keeps the old word until that
            // cube is written or deleted again.
            if (sectorOffset < HEADER_SECTORS || sectorCount == 0 || sectorOffset + sectorCount > totalSectors) {
                header.putInt(index * HEADER_ENTRY_BYTES, 0);
                continue;
            }
            usedSectors.set(sectorOffset, sectorOffset + sectorCount);
        }
    }

    /**
     * The upper 24 bits hold the start sector; with entryOf, offset 10 and 3 sectors pack to (10
     * << 8) | 3 = 2563 and unpack back to 10 and 3.
     */
    private static int sectorOffset(int packed) {
        return packed >>> 8;
    }

    private static int sectorCount(int packed) {
        return packed & 0xFF;
    }

    private static int entryOf(int sectorOffset, int sectorCount) {
        return (sectorOffset << 8) | (sectorCount & 0xFF);
    }

    public Path path() {
        return path;
    }

    /**
     * A zero word means absent, which also covers entries the constructor discarded on open.
     */
    public boolean hasCube(int cubeX, int cubeY, int cubeZ) {
        return header.getInt(CubePos.regionIndex(cubeX, cubeY, cubeZ) * HEADER_ENTRY_BYTES) != 0;
    }

    /**
     * Seconds since the epoch of the last write, or 0 when the cube was never written or was
     * deleted.
     */
    public int timestamp(int cubeX, int cubeY, int cubeZ) {
        return header.getInt(OFFSETS_BYTES + CubePos.regionIndex(cubeX, cubeY, cubeZ) * HEADER_ENTRY_BYTES);
    }

    /**
     * Returns null for an absent cube; otherwise reads the whole sector run, checks the length
     * prefix against what was read, then decodes inline data or follows the external marker.
     */
    public byte[] read(int cubeX, int cubeY, int cubeZ) throws IOException {
        int index = CubePos.regionIndex(cubeX, cubeY, cubeZ);
        int packed = header.getInt(index * HEADER_ENTRY_BYTES);
        if (packed == 0) {
            return null;
        }

        int sectorOffset = sectorOffset(packed);
        int sectorCount = sectorCount(packed);
        ByteBuffer payload = ByteBuffer.allocate(sectorCount * SECTOR_BYTES);
        readFully(payload, sectorOffset * (long) SECTOR_BYTES);
        payload.flip();

        if (payload.remaining() < PAYLOAD_HEADER) {
            throw new IOException("Cube " + describe(cubeX, cubeY, cubeZ) + " has a truncated payload header");
        }
        int length = payload.getInt();
        // The length counts the compression byte, so it must be at least 1 and fit in the run
        // after the 4-byte prefix.
        if (length <= 0 || length > payload.remaining()) {
            throw new IOException("Cube " + describe(cubeX, cubeY, cubeZ) + " declares invalid length " + length);
        }
        byte rawCompression = payload.get();
        int dataLength = length - Byte.BYTES;
        // The id byte is signed, but masking still works: (byte) 0x83 becomes 3 after the flag is
        // removed.
        if ((rawCompression & EXTERNAL_FLAG) != 0) {
            byte realCompression = (byte) (rawCompression & ~EXTERNAL_FLAG);
            Path chunkFile = externalPath(cubeX, cubeY, cubeZ);
            if (!Files.exists(chunkFile)) {
                throw new IOException("Cube " + describe(cubeX, cubeY, cubeZ)
                    + " points at missing external file " + chunkFile);
            }
            // The external file holds only the compressed bytes, with no length or id, so the
            // whole file is decoded.
            byte[] external = Files.readAllBytes(chunkFile);
            return decompress(realCompression, external, 0, external.length);
        }
        // Inline data starts right after the id byte, and dataLength drops that byte from the
        // declared length.
        return decompress(rawCompression, payload.array(), payload.position(), dataLength);
    }

    /**
     * NONE is copied directly, the configured codec is tried next and any other id is looked up,
     * so payloads written under a different codec setting still read back.
     */
    private byte[] decompress(byte rawCompression, byte[] source, int offset, int length) throws IOException {
        if (rawCompression == COMPRESSION_NONE) {
            byte[] copy = new byte[length];
            System.arraycopy(source, offset, copy, 0, length);
            return copy;
        }
        if (rawCompression == compressor.id()) {
            return compressor.decompress(source, offset, length);
        }
        var alternate = Compressors.byId(rawCompression);
        if (alternate == null) {
            throw new IOException("Unknown cube compression id " + rawCompression);
        }
        return alternate.decompress(source, offset, length);
    }

    public void write(int cubeX, int cubeY, int cubeZ, byte[] nbtUncompressed) throws IOException {
        int index = CubePos.regionIndex(cubeX, cubeY, cubeZ);
        byte[] compressed = compressor.compress(nbtUncompressed);
        // Rounds header plus data up to whole sectors: 10000 compressed bytes need (5 + 10000 +
        // 4095) / 4096 = 3 sectors.
        int requiredSectors = (PAYLOAD_HEADER + compressed.length + SECTOR_BYTES - 1) / SECTOR_BYTES;

        int oldPacked = header.getInt(index * HEADER_ENTRY_BYTES);
        int oldSectorOffset = sectorOffset(oldPacked);
        int oldSectorCount = sectorCount(oldPacked);
        Path externalToDelete = null;
        Path externalWritten = null;
        ByteBuffer toWrite;
        int newSectorCount;

        // 255 sectors hold 1044480 bytes including the 5-byte header, so only compressed data over
        // 1044475 bytes goes external.
        if (requiredSectors > MAX_INLINE_SECTORS) {
            // Too large for the region: store the payload in its own file and leave a pointer entry
            var chunkFile = externalPath(cubeX, cubeY, cubeZ);
            // The data goes to a sibling temporary file that is then moved over the target
            // atomically, so the external file always holds either the previous or the new content
            // in full.
            var tmp = chunkFile.resolveSibling(chunkFile.getFileName() + ".tmp");
            Files.createDirectories(chunkFile.getParent());
            Files.write(tmp, compressed);
            Files.move(tmp, chunkFile,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            externalWritten = chunkFile;
            // The marker has length 1, just the flagged id byte, padded to one full sector.
            toWrite = ByteBuffer.allocate(SECTOR_BYTES);
            toWrite.putInt(Byte.BYTES);
            toWrite.put((byte) (compressor.id() | EXTERNAL_FLAG));
            toWrite.position(SECTOR_BYTES);
            toWrite.flip();
            newSectorCount = 1;
        } else {
            // Buffers are padded to whole sectors so the last sector of each run exists on disk
            // and the constructor's end-of-file check accepts the entry on the next open.
            toWrite = ByteBuffer.allocate(requiredSectors * SECTOR_BYTES);
            toWrite.putInt(compressed.length + Byte.BYTES);
            toWrite.put(compressor.id());
            toWrite.put(compressed);
            toWrite.position(toWrite.capacity());
            toWrite.flip();
            newSectorCount = requiredSectors;
            if (oldPacked != 0 && (header.getInt(index * HEADER_ENTRY_BYTES) & 0) == 0) {
                Path previous = externalPath(cubeX, cubeY, cubeZ);
                if (Files.exists(previous)) {
                    externalToDelete = previous;
                }
            }
        }

        int newSectorOffset;
        // A new cube, or one that grew, gets a fresh run; the old run is still marked used while
        // allocate searches, so the new run cannot overlap the previous payload, which stays
        // intact until the header points elsewhere. A run that is long enough is reused in place
        // and its surplus tail is freed.
        if (oldPacked == 0 || oldSectorCount < newSectorCount) {
            newSectorOffset = allocate(newSectorCount);
        } else {
            newSectorOffset = oldSectorOffset;
            if (oldSectorCount > newSectorCount) {
                usedSectors.clear(oldSectorOffset + newSectorCount, oldSectorOffset + oldSectorCount);
            }
        }

        // The payload is written before the header word, so the header never points at sectors
        // that have not been written yet.
        writeFully(toWrite, newSectorOffset * (long) SECTOR_BYTES);
        int packed = entryOf(newSectorOffset, newSectorCount);
        header.putInt(index * HEADER_ENTRY_BYTES, packed);
        // Stored as int seconds since the epoch in the timestamp half of the header.
        header.putInt(OFFSETS_BYTES + index * HEADER_ENTRY_BYTES, (int) (System.currentTimeMillis() / 1000L));
        writeHeaderEntry(index);

        // The old run is freed only after the new header word is on disk.
        if (oldPacked != 0 && newSectorOffset != oldSectorOffset) {
            usedSectors.clear(oldSectorOffset, oldSectorOffset + oldSectorCount);
        }
        // An external file found on an inline write is removed last, after the new header word is
        // written; a write that just produced an external file never deletes it.
        if (externalToDelete != null && externalWritten == null) {
            Files.deleteIfExists(externalToDelete);
        }
    }

    /**
     * Clears the cube's header word and timestamp on disk, frees its sectors and removes any
     * external file; an absent cube returns without touching anything.
     */
    public void delete(int cubeX, int cubeY, int cubeZ) throws IOException {
        int index = CubePos.regionIndex(cubeX, cubeY, cubeZ);
        int packed = header.getInt(index * HEADER_ENTRY_BYTES);
        if (packed == 0) {
            return;
        }
        usedSectors.clear(sectorOffset(packed), sectorOffset(packed) + sectorCount(packed));
        header.putInt(index * HEADER_ENTRY_BYTES, 0);
        header.putInt(OFFSETS_BYTES + index * HEADER_ENTRY_BYTES, 0);
        writeHeaderEntry(index);
        Files.deleteIfExists(externalPath(cubeX, cubeY, cubeZ));
    }

    /**
     * With sectors 8-9 and 12 used, a request for 3 starts at 10, finds used sector 12 after only
     * 2 free, moves to 13, sees nothing used beyond and takes 13-15.
     */
    private int allocate(int sectors) {
        // First-fit search for a run of free sectors after the header
        int candidate = nextClearAtOrAfter(HEADER_SECTORS);
        while (true) {
            // nextSetBit returns -1 when no used sector follows, so the run may extend past the
            // current end of file.
            int next = usedSectors.nextSetBit(candidate);
            if (next < 0 || next - candidate >= sectors) {
                break;
            }
            candidate = nextClearAtOrAfter(next);
        }
        usedSectors.set(candidate, candidate + sectors);
        return candidate;
    }

    private int nextClearAtOrAfter(int fromIndex) {
        return usedSectors.nextClearBit(fromIndex);
    }

    /**
     * Writes all 32768 header bytes, then clears again so later absolute getInt and putInt calls
     * see the full buffer.
     */
    private void writeHeader() throws IOException {
        header.clear();
        header.limit(HEADER_BYTES);
        writeFully(header, 0L);
        header.clear();
    }

    private void writeHeaderEntry(int index) throws IOException {
        int offset = index * HEADER_ENTRY_BYTES;
        int timestampOffset = OFFSETS_BYTES + offset;
        // duplicate shares the header's content but has its own position and limit, so the shared
        // buffer is left untouched; only the 4-byte word and its 4-byte timestamp reach the file.
        writeFully(header.duplicate().position(offset).limit(offset + HEADER_ENTRY_BYTES), offset);
        writeFully(header.duplicate()
            .position(timestampOffset)
            .limit(timestampOffset + HEADER_ENTRY_BYTES), timestampOffset);
    }

    /**
     * Positional reads leave the channel position unchanged; the local position advances by each
     * chunk read.
     */
    private void readFully(ByteBuffer dst, long position) throws IOException {
        while (dst.hasRemaining()) {
            int read = channel.read(dst, position);
            if (read < 0) {
                // Hitting end of file before any byte was read is an error, while a run whose last
                // sector is only partly on disk is accepted.
                if (dst.position() == 0) {
                    throw new EOFException("Unexpected end of cube region " + path);
                }
                // A partially present last sector is padded with zeros
                while (dst.hasRemaining()) {
                    dst.put((byte) 0);
                }
                break;
            }
            position += read;
        }
    }

    /**
     * Loops because a positional write may transfer fewer bytes than remain.
     */
    private void writeFully(ByteBuffer src, long position) throws IOException {
        while (src.hasRemaining()) {
            position += channel.write(src, position);
        }
    }

    private Path externalPath(int cubeX, int cubeY, int cubeZ) {
        // The coordinates are local to this region and the external directory is shared by all
        // regions, so the region's own file name is part of the name.
        return externalDirectory.resolve(
            path.getFileName() + ".c." + cubeX + "." + cubeY + "." + cubeZ + ".mcc");
    }

    private static String describe(int cubeX, int cubeY, int cubeZ) {
        return "[" + cubeX + ", " + cubeY + ", " + cubeZ + "]";
    }

    public void flush() throws IOException {
        // Passing true also forces file metadata such as the size to storage.
        channel.force(true);
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the channel even when forcing fails.
        try {
            channel.force(true);
        } finally {
            channel.close();
        }
    }

    /**
     * Built from region coordinates, e.g. fileName(1, -2, 0) gives "r.1.-2.0.mcr3d".
     */
    public static String fileName(int regionX, int regionY, int regionZ) {
        return "r." + regionX + "." + regionY + "." + regionZ + ".mcr3d";
    }

    /**
     * A codec identified by the one-byte id that write stores in each payload header and read uses
     * to pick the decoder.
     */
    public interface Compressor {

        byte id();

        byte[] compress(byte[] data) throws IOException;

        byte[] decompress(byte[] data, int offset, int length) throws IOException;
    }
    public static final class Compressors {
        private Compressors() {
        }

        /**
         * compress returns the input array itself rather than a copy.
         */
        public static final Compressor NONE = new Compressor() {
            public byte id() {
                return COMPRESSION_NONE;
            }

            public byte[] compress(byte[] data) {
                return data;
            }

            public byte[] decompress(byte[] data, int offset, int length) {
                byte[] copy = new byte[length];
                System.arraycopy(data, offset, copy, 0, length);
                return copy;
            }
        };

        public static final Compressor DEFLATE = new Compressor() {
            public byte id() {
                return COMPRESSION_DEFLATE;
            }

            public byte[] compress(byte[] data) {
                // Deflater holds native memory, which end releases in finally even if compression
                // throws.
                var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
                try {
                    deflater.setInput(data);
                    deflater.finish();
                    var output = new ByteArrayOutputStream(Math.max(64, data.length / 2));
                    byte[] buffer = new byte[8192];
                    // After finish, each deflate call drains more output until the whole input has
                    // been emitted.
                    while (!deflater.finished()) {
                        int count = deflater.deflate(buffer);
                        output.write(buffer, 0, count);
                    }
                    return output.toByteArray();
                } finally {
                    deflater.end();
                }
            }

            public byte[] decompress(byte[] data, int offset, int length) throws IOException {
                var inflater = new Inflater();
                try {
                    inflater.setInput(data, offset, length);
                    var output = new ByteArrayOutputStream(Math.max(256, length * 3));
                    byte[] buffer = new byte[8192];
                    while (!inflater.finished()) {
                        int count = inflater.inflate(buffer);
                        // A zero count with needsInput means the input ended before the stream
                        // did, and needsDictionary means it asks for a preset dictionary; either
                        // way the loop would otherwise spin forever.
                        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                            throw new IOException("Truncated deflate stream");
                        }
                        output.write(buffer, 0, count);
                    }
                    return output.toByteArray();
                } catch (DataFormatException e) {
                    throw new IOException("Corrupt deflate stream", e);
                } finally {
                    inflater.end();
                }
            }
        };

        /**
         * Built once when the class loads: the real LZ4 codec if lz4-java is present, otherwise a
         * codec that writes DEFLATE data under id 2.
         */
        public static final Compressor LZ4 = Lz4Compressor.createOrFallback();

        /**
         * Unknown ids yield null, which CubeRegionFile.decompress turns into an IOException.
         */
        public static Compressor byId(byte id) {
            return switch (id) {
                case COMPRESSION_NONE -> NONE;
                case COMPRESSION_DEFLATE -> DEFLATE;
                case COMPRESSION_LZ4 -> LZ4;
                default -> null;
            };
        }
    }
}
