/*
 * Provides an LZ4 block codec by resolving the lz4-java factory, compressor and fast decompressor
 * at runtime through method handles, so none of the library's types appear in the code.
 * createOrFallback does the lookups once and returns either an instance holding the library
 * objects and their handles, or, if any step fails, a codec that delegates to
 * CubeRegionFile.Compressors.DEFLATE and reports id 2. Each frame is a 4-byte big-endian
 * uncompressed length followed by the raw LZ4 block, and decompress uses that length to size its
 * output and then checks that the block was consumed exactly.
 */
package dev.galvimex.bettercubicchunks.storage;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * LZ4 block compressor via {@code net.jpountz.lz4}, used when that library is on the classpath.
 */
final class Lz4Compressor implements CubeRegionFile.Compressor {

    /**
     * Library objects kept as Object; each handle takes the matching object as its first argument
     * when invoked.
     */
    private final Object compressor;
    private final Object decompressor;
    private final MethodHandle compressHandle;
    private final MethodHandle maxCompressedLength;
    private final MethodHandle decompressHandle;

    private Lz4Compressor(final Object compressor,
                          final Object decompressor,
                          final MethodHandle compressHandle,
                          final MethodHandle maxCompressedLength,
                          final MethodHandle decompressHandle) {
        this.compressor = compressor;
        this.decompressor = decompressor;
        this.compressHandle = compressHandle;
        this.maxCompressedLength = maxCompressedLength;
        this.decompressHandle = decompressHandle;
    }

    static CubeRegionFile.Compressor createOrFallback() {
        try {
            final var lookup = MethodHandles.publicLookup();
            final Class<?> factory = Class.forName("net.jpountz.lz4.LZ4Factory");
            final Class<?> compressorClass = Class.forName("net.jpountz.lz4.LZ4Compressor");
            final Class<?> decompressorClass = Class.forName("net.jpountz.lz4.LZ4FastDecompressor");

            // The static factory method takes no arguments, so invoking the handle returns the
            // fastest available factory instance.
            final var fastest = lookup.findStatic(factory, "fastestInstance",
                MethodType.methodType(factory));
            final var factoryInstance = fastest.invoke();
            final var compressor = lookup.findVirtual(factory, "fastCompressor",
                    MethodType.methodType(compressorClass))
                .invoke(factoryInstance);
            final var decompressor = lookup.findVirtual(factory, "fastDecompressor",
                    MethodType.methodType(decompressorClass))
                .invoke(factoryInstance);
            final var compress = lookup.findVirtual(compressorClass, "compress",
                MethodType.methodType(int.class,
                    byte[].class, int.class, int.class,
                    byte[].class, int.class, int.class));
            final var maxLength = lookup.findVirtual(compressorClass, "maxCompressedLength",
                MethodType.methodType(int.class, int.class));
            final var decompress = lookup.findVirtual(decompressorClass, "decompress",
                MethodType.methodType(int.class,
                    byte[].class, int.class,
                    byte[].class, int.class, int.class));
            return new Lz4Compressor(compressor, decompressor, compress, maxLength, decompress);
        } catch (final Throwable failure) {
            BetterCubicChunks.LOGGER.warn(
                "lz4-java not available ({}); cube storage falls back to DEFLATE",
                failure.toString());
            // The fallback reports the DEFLATE id, so its payloads are tagged 2 and decode later
            // through the DEFLATE codec.
            return new CubeRegionFile.Compressor() {
                @Override
                public byte id() {
                    return CubeRegionFile.COMPRESSION_DEFLATE;
                }

                @Override
                public byte[] compress(final byte[] data) throws IOException {
                    return CubeRegionFile.Compressors.DEFLATE.compress(data);
                }

                @Override
                public byte[] decompress(final byte[] data, final int offset, final int length)
                    throws IOException {
                    return CubeRegionFile.Compressors.DEFLATE.decompress(data, offset, length);
                }
            };
        }
    }

    @Override
    public byte id() {
        return CubeRegionFile.COMPRESSION_LZ4;
    }

    @Override
    public byte[] compress(final byte[] data) throws IOException {
        try {
            // maxCompressedLength is the worst-case block size for this input, so the destination
            // cannot overflow.
            final int maxLength = (int) this.maxCompressedLength.invoke(this.compressor, data.length);
            // Output is a big-endian uncompressed length followed by the LZ4 block
            final byte[] destination = new byte[Integer.BYTES + maxLength];
            // The prefix is put at absolute index 0: 1000 input bytes compressed to 300 give a
            // 304-byte result starting 00 00 03 E8.
            ByteBuffer.wrap(destination)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(0, data.length);
            final int written = (int) this.compressHandle.invoke(
                this.compressor, data, 0, data.length,
                destination, Integer.BYTES, maxLength);
            // Trims the worst-case buffer down to the prefix plus the bytes actually written.
            final byte[] trimmed = new byte[Integer.BYTES + written];
            System.arraycopy(destination, 0, trimmed, 0, trimmed.length);
            return trimmed;
        } catch (final Throwable failure) {
            throw new IOException("LZ4 compression failed", failure);
        }
    }

    @Override
    public byte[] decompress(final byte[] data, final int offset, final int length) throws IOException {
        if (length < Integer.BYTES) {
            throw new IOException("Truncated LZ4 frame");
        }
        // The prefix is read at offset, not at the start of the array, since payloads are decoded
        // in place inside the sector buffer.
        final int uncompressedLength = ByteBuffer.wrap(data, offset, Integer.BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .getInt();
        // The limit of 67108864 bytes is checked before allocating, so a damaged prefix cannot
        // request a huge array.
        if (uncompressedLength < 0 || uncompressedLength > 64 * 1024 * 1024) {
            throw new IOException("Implausible LZ4 uncompressed length " + uncompressedLength);
        }
        try {
            final byte[] destination = new byte[uncompressedLength];
            // The fast decompressor is given the exact output length and returns how many source
            // bytes it read.
            final int consumed = (int) this.decompressHandle.invoke(
                this.decompressor, data, offset + Integer.BYTES, destination, 0, uncompressedLength);
            // Any difference between bytes read and bytes stored, such as trailing data, is
            // rejected.
            if (consumed != length - Integer.BYTES) {
                throw new IOException("LZ4 frame length mismatch: consumed " + consumed + " of " + (length - Integer.BYTES));
            }
            return destination;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Throwable failure) {
            throw new IOException("LZ4 decompression failed", failure);
        }
    }
}
