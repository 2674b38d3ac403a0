/*
 * Inclusive section range exposed as a LevelHeightAccessor, so block heights come from section
 * numbers times 16. Factories build one-section or symmetric windows, and clampTo trims a window
 * to a level's sections.
 */
package dev.galvimex.bettercubicchunks.server.gen;

import net.minecraft.world.level.LevelHeightAccessor;

/** Inclusive range of column cubes a generation step may write. */
public record CubeGenWindow(int minSectionY, int maxSectionY) implements LevelHeightAccessor {
    public static CubeGenWindow single(int sectionY) {
        return new CubeGenWindow(sectionY, sectionY);
    }

    /**
     * Example: around(10, 2) covers sections 8 to 12.
     */
    public static CubeGenWindow around(int sectionY, int radius) {
        return new CubeGenWindow(sectionY - radius, sectionY + radius);
    }

    public CubeGenWindow clampTo(LevelHeightAccessor level) {
        final int min = Math.max(this.minSectionY, level.getMinSection());
        // getMaxSection is exclusive, hence the minus one to keep this bound inclusive.
        final int max = Math.min(this.maxSectionY, level.getMaxSection() - 1);
        return new CubeGenWindow(min, max);
    }

    @Override
    public int getHeight() {
        // Example: sections 8 to 12 are 5 sections, so 80 blocks tall.
        return (this.maxSectionY - this.minSectionY + 1) << 4;
    }

    @Override
    public int getMinBuildHeight() {
        return this.minSectionY << 4;
    }

    public boolean containsBlockY(int y) {
        // Upper bound is exclusive; for sections 8 to 12 this accepts 128 <= y < 208.
        return y >= this.getMinBuildHeight() && y < this.getMaxBuildHeight();
    }

    public boolean containsSectionY(int sectionY) {
        return sectionY >= this.minSectionY && sectionY <= this.maxSectionY;
    }

    public int sectionCount() {
        return this.maxSectionY - this.minSectionY + 1;
    }
}
