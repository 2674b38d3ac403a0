// Stand-in for Minecraft's NoiseSettings, not the real one: the noise range and cell sizes.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellHeight() {
        return QuartPos.toBlock(noiseSizeVertical);
    }

    public int getCellWidth() {
        return QuartPos.toBlock(noiseSizeHorizontal);
    }

    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
        int newMinY = Math.max(minY, heightAccessor.getMinBuildHeight());
        int newHeight = Math.min(minY + height, heightAccessor.getMaxBuildHeight()) - newMinY;
        return new NoiseSettings(newMinY, newHeight, noiseSizeHorizontal, noiseSizeVertical);
    }
}
