package dev.galvimex.bettercubicchunks.chunk;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * A constant container standing in for unloaded sections of a cube column, so code that
 * assumes {@code getSection(i)} is non-null keeps working.
 *
 * <p>Because the instance is shared, nothing may mutate it:
 * <ul>
 *   <li>{@link #acquire()}/{@link #release()} are no-ops;</li>
 *   <li>every write throws - a silent write would corrupt every section that reads it.</li>
 * </ul>
 */
public final class SentinelPalettedContainer<T> extends PalettedContainer<T> {
    /**
     * Every cell holds value, and no write can ever change it.
     */
    public SentinelPalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        super(registry, value, strategy);
    }

    /**
     * Built but not thrown here, so each override can write "throw writeError()" and the compiler
     * knows it never returns.
     */
    private static UnsupportedOperationException writeError() {
        return new UnsupportedOperationException(
                "Better Cubic Chunks: attempted to write into an unloaded cube section. "
                        + "Write through ChunkAccess.setBlockState, or materialize the section "
                        + "first with ICubicColumn.bcc$materialize(index).");
    }

    // No locking: the container is never written, so there is nothing to guard.
    @Override
    public void acquire() {}

    /**
     * Pairs with the no-op acquire(), so callers that lock around reads still work.
     */
    @Override
    public void release() {}

    @Override public T getAndSet(int x, int y, int z, T value) { throw writeError(); }
    @Override public T getAndSetUnchecked(int x, int y, int z, T value) { throw writeError(); }
    @Override public void set(int x, int y, int z, T value) { throw writeError(); }
    /**
     * Reading from a buffer would replace the shared contents, so it counts as a write.
     */
    @Override public void read(FriendlyByteBuf buffer) { throw writeError(); }
}
