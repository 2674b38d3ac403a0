package dev.galvimex.bettercubicchunks.chunk;

import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Immutable {@link LevelHeightAccessor} carrying a build range and whether it
 * belongs to a cubic level. Safe to share across threads.
 */
public record CubicHeightAccessor(int minBuildHeight, int height, boolean isCubic) implements LevelHeightAccessor {
    /**
     * Both values are copied once, so later changes in source are not seen.
     */
    public static CubicHeightAccessor of(LevelHeightAccessor source, boolean cubic) {
        return new CubicHeightAccessor(
                source.getMinBuildHeight(),
                source.getHeight(),
                cubic);
    }

    @Override public int getHeight() { return height; }
    @Override public int getMinBuildHeight() { return minBuildHeight; }
}
