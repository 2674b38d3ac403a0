package dev.galvimex.bettercubicchunks.chunk;

import it.unimi.dsi.fastutil.ints.IntSortedSet;

import org.jetbrains.annotations.Nullable;

/**
 * Reader contract for column-sparse sky light storage.
 */
public interface ISparseSkyStorage {
    /** Sorted set of {@code columnKey}'s storing section Ys, or {@code null} if none. */
    @Nullable IntSortedSet bcc$storingSections(long columnKey);

    /** Highest storing section Y at or below {@code startInclusive}. */
    int bcc$highestStoringAtOrBelow(long columnKey, int startInclusive);

    /** Lowest storing section Y at or above {@code startInclusive}. */
    int bcc$lowestStoringAtOrAbove(long columnKey, int startInclusive);

    /** True when the storage uses the column-sparse layout. */
    boolean bcc$sparse();
}
