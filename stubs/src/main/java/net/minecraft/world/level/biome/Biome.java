// Stand-in for Minecraft's Biome, not the real one: a biome with generation settings; always temperate.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final BiomeGenerationSettings generationSettings;

    public Biome() {
        this(BiomeGenerationSettings.EMPTY);
    }

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public int getFogColor() {
        return 0xC0D8FF;
    }

    public int getWaterColor() {
        return 0x3F76E4;
    }

    public int getGrassColor(double x, double z) {
        return 0x91BD59;
    }

    public int getFoliageColor() {
        return 0x77AB2F;
    }

    /**
     * Always false in this stub, unlike Minecraft, which decides from the biome's temperature at
     * the position.
     */
    public boolean coldEnoughToSnow(BlockPos pos) {
        return false;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return true;
    }
}
