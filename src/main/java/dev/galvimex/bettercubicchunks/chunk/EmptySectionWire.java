package dev.galvimex.bettercubicchunks.chunk;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Pre-serialised wire payload of an empty {@link LevelChunkSection} for a
 * biome registry, cached per registry as bytes and as a read-only
 * {@link ByteBuf}.
 */
public final class EmptySectionWire {
    /**
     * Weak keys let a registry that is no longer used drop its cached payload.
     */
    private static final Map<Registry<Biome>, byte[]> BYTES = new WeakHashMap<>();
    private static final Map<Registry<Biome>, ByteBuf> BUFFERS = new WeakHashMap<>();
    /** One-entry cache so repeated calls with the same registry skip the map lookup. */
    @Nullable private static Registry<Biome> lastRegistry;
    @Nullable private static ByteBuf lastBuffer;
    private static boolean readingAllEmptyColumn;

    private EmptySectionWire() {}

    /**
     * Returns the empty-section wire bytes for {@code biomes}, computing
     * and caching them on first call. The array is shared and must not be
     * mutated.
     */
    public static synchronized byte[] bytes(Registry<Biome> biomes) {
        // The synchronized method guards BYTES, and computeIfAbsent serialises the section once
        // per registry.
        return BYTES.computeIfAbsent(biomes, registry -> {
            LevelChunkSection empty = new LevelChunkSection(registry);
            // Capacity comes from getSerializedSize, so the write normally does not grow the
            // buffer.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(empty.getSerializedSize()));
            try {
                empty.write(buf);
                byte[] out = new byte[buf.readableBytes()];
                // The bytes are copied out before the finally block releases the buffer's memory.
                buf.readBytes(out);
                return out;
            } finally {
                buf.release();
            }
        });
    }

    /**
     * Returns a shared read-only {@link ByteBuf} view of
     * {@link #bytes(Registry)}. Callers must not release it.
     */
    public static ByteBuf buffer(Registry<Biome> biomes) {
        synchronized (EmptySectionWire.class) {
            ByteBuf cached = lastBuffer;
            if (biomes == lastRegistry && cached != null) {
                return cached;
            }
            // bytes() locks the same class monitor, so this call re-enters the lock already held.
            // asReadOnly keeps callers from writing into the shared array.
            ByteBuf buffer = BUFFERS.computeIfAbsent(biomes, registry -> Unpooled.wrappedBuffer(bytes(registry)).asReadOnly());
            // The one-entry cache is updated only after the map holds the buffer.
            lastRegistry = biomes;
            lastBuffer = buffer;
            return buffer;
        }
    }

    /**
     * Runs {@code read} with {@link #isReadingAllEmptyColumn()} set,
     * clearing the flag afterwards even if {@code read} throws.
     */
    public static void readAllEmptyColumn(Runnable read) {
        readingAllEmptyColumn = true;
        try {
            read.run();
        } finally {
            readingAllEmptyColumn = false;
        }
    }

    /** True while a {@link #readAllEmptyColumn} read is running. */
    public static boolean isReadingAllEmptyColumn() {
        return readingAllEmptyColumn;
    }
}
