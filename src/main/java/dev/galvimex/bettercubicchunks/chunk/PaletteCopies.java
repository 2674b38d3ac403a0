package dev.galvimex.bettercubicchunks.chunk;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshots a {@link PalettedContainer}'s block states without writing them to the
 * {@code FriendlyByteBuf} wire format - if it can see inside the container.
 *
 * <p>The copy keeps the source's bit width. Whenever a direct copy cannot be made, or a checked
 * copy differs from its source, direct copies are given up for the whole process and callers
 * fall back to the wire format.
 */
public final class PaletteCopies {
    /** Widest storage whose palette entries are copied; wider storage uses the global palette. */
    private static final int MAX_PALETTE_BITS = 8;
    /** Edge length of a cube section. */
    private static final int UNIFORM_SIZE = 16;
    /** A copy is checked cell-by-cell against its source this many times before copies are trusted. */
    private static final int CROSS_CHECK_COPIES = 64;
    /**
     * One scope per thread, so a show() call records only for the contentsOf() running on the same
     * thread.
     */
    private static final ThreadLocal<PaletteCopies> SCOPES = ThreadLocal.withInitial(PaletteCopies::new);

    /** {@code true} once direct copies are given up for the process. */
    private static volatile boolean unusable;
    /** Copies left to cross-check before the result is trusted. */
    private static volatile int checksLeft = CROSS_CHECK_COPIES;
    /** Runtime failures so far; past the budget, direct copies are given up. */
    private static volatile int failures;

    /**
     * Instances exist only as per-thread scopes for contentsOf() and show().
     */
    private PaletteCopies() {}

    /**
     * Copies {@code source} without writing it to a buffer, or returns {@code null} when the
     * section should be copied through the wire format instead. While cross-checks are left,
     * a copy that is not trivially small is compared cell-by-cell with its source.
     */
    @Nullable
    public static PalettedContainer<BlockState> copyBlockStates(PalettedContainer<BlockState> source) {
        if (unusable) {
            return null;
        }
        try {
            PalettedContainer<BlockState> copy = build(source);
            // Skips the 16*16*16 reads of a container that is almost certainly one block anyway.
            if (copy == null || checksLeft <= 0 || copy.getSerializedSize() <= UNIFORM_SIZE) {
                return copy;
            }
            checksLeft--;
            if (sameBlocks(source, copy)) {
                return copy;
            }
            unusable = true;
            BetterCubicChunks.LOGGER.warn("Copying a section's block states directly gave different blocks; sections are copied through the wire format instead (slower, unaffected otherwise)");
            return null;
        } catch (RuntimeException | LinkageError e) {
            // A runtime failure gets a retry budget before the copy is given up for the whole
            // process; a linkage failure gives up at once.
            if (e instanceof LinkageError || ++failures > 32) {
                unusable = true;
                BetterCubicChunks.LOGGER.warn("Could not copy a section's block states directly; sections are copied through the wire format instead (slower, unaffected otherwise)", e);
            }
            return null;
        }
    }

    /**
     * Reads all 16*16*16 = 4096 cells and stops at the first that differs.
     */
    private static boolean sameBlocks(PalettedContainer<BlockState> a, PalettedContainer<BlockState> b) {
        for (int y = 0; y < UNIFORM_SIZE; y++) {
            for (int z = 0; z < UNIFORM_SIZE; z++) {
                for (int x = 0; x < UNIFORM_SIZE; x++) {
                    // Compares by identity because the copy's entries are the same BlockState
                    // objects taken from the source palette.
                    if (a.get(x, y, z) != b.get(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Nullable
    private static PalettedContainer<BlockState> build(PalettedContainer<BlockState> source) {
        // A container that does not show its contents disables direct copies for the process.
        Contents<BlockState> contents = contentsOf(source);
        if (contents == null) {
            unusable = true;
            BetterCubicChunks.LOGGER.info("Paletted containers do not show their contents here; sections are copied through the wire format (slower, unaffected otherwise)");
            return null;
        }
        BitStorage storage = contents.bcc$storage();
        Palette<BlockState> palette = contents.bcc$palette();
        int bits = storage.getBits();
        final List<BlockState> entries;
        // With more than 8 bits the copy gets the global palette, so no entries are copied.
        if (bits > MAX_PALETTE_BITS) {
            // Wider storage uses the global palette, which needs no entries.
            entries = List.of();
        } else {
            int size = palette.getSize();
            // 8 bits address at most 1 << 8 = 256 entries. A size outside 1..256 returns null
            // without giving up direct copies, so only this section goes through the wire format.
            if (size < 1 || size > 1 << MAX_PALETTE_BITS) {
                return null;
            }
            if (size == 1) {
                entries = List.of(palette.valueFor(0));
            } else {
                entries = new ArrayList<>(size);
                for (int id = 0; id < size; id++) {
                    entries.add(palette.valueFor(id));
                }
            }
        }
        // The storage is copied; the only shared pieces are the immutable BlockState values.
        PalettedContainer.Strategy strategy = PalettedContainer.Strategy.SECTION_STATES;
        // The configuration is built from the storage's own bit width, so it matches the copied
        // storage. For example, 4 bits give a palette of up to 16 entries.
        return new PalettedContainer<>(
                Block.BLOCK_STATE_REGISTRY, strategy, strategy.getConfiguration(Block.BLOCK_STATE_REGISTRY, bits),
                storage.copy(), entries);
    }

    /**
     * The container's storage and palette, as shown from inside {@code getSerializedSize()},
     * or {@code null} when nothing was shown.
     */
    @Nullable
    private static <T> Contents<T> contentsOf(PalettedContainer<T> container) {
        PaletteCopies scope = SCOPES.get();
        // getSerializedSize() is expected to hand its contents to show() while this flag is set.
        scope.looking = true;
        scope.shown = null;
        try {
            container.getSerializedSize();
        } finally {
            // The flag is cleared in finally so that show() calls after a throw are not recorded.
            scope.looking = false;
        }
        Object shown = scope.shown;
        // Cleared so the thread-local does not keep the source's storage and palette reachable.
        scope.shown = null;
        @SuppressWarnings("unchecked")
        Contents<T> contents = shown instanceof Contents<?> ? (Contents<T>) shown : null;
        return contents;
    }

    /** Records the contents while {@link #contentsOf} is looking on this thread; otherwise does nothing. */
    public static void show(Object contents) {
        PaletteCopies scope = SCOPES.get();
        if (scope.looking) {
            scope.shown = contents;
        }
    }

    public interface Contents<T> {
        BitStorage bcc$storage();
        Palette<T> bcc$palette();
    }

    /**
     * Set only for the duration of a contentsOf() call on the owning thread.
     */
    private boolean looking;
    @Nullable
    private Object shown;
}
