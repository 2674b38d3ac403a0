package dev.galvimex.bettercubicchunks.worldgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

/**
 * Picks the fluid for a band: a lava floor at the bottom of the band and the
 * default fluid at sea level above it; below the band, lava in its deep lava
 * range if it has one, and dry everywhere else.
 */
public final class BandFluidPicker implements Aquifer.FluidPicker {
    private final GeneratorBands.Band band;
    private final int lavaTop;
    private final Aquifer.FluidStatus lavaFloor;
    private final Aquifer.FluidStatus deepLava;
    private final Aquifer.FluidStatus dry;
    private final Aquifer.FluidStatus surface;
    private final int maxLevel;

    public BandFluidPicker(final GeneratorBands.Band band, final int seaLevel, final BlockState defaultFluid) {
        this.band = band;

        // Lava fills y from band.minY() to lavaTop - 1. For example, minY 0 with floor height 10
        // gives lava at 0..9 at level 10.
        this.lavaTop = band.minY() + band.lavaFloorHeight();
        this.lavaFloor = new Aquifer.FluidStatus(this.lavaTop, Blocks.LAVA.defaultBlockState());

        // a level far below any world stands for "no fluid"
        final int deepLavaLevel = band.hasDeepLava() ? band.deepLavaMaxY() : -1073741824;
        this.deepLava = new Aquifer.FluidStatus(deepLavaLevel, Blocks.LAVA.defaultBlockState());

        this.dry = new Aquifer.FluidStatus(-1073741824, defaultFluid);
        this.surface = new Aquifer.FluidStatus(seaLevel, defaultFluid);

        // The dry status is left out. Without deep lava, its placeholder level is too low to win
        // over sea level.
        this.maxLevel = Math.max(Math.max(seaLevel, this.lavaTop), deepLavaLevel);
    }

    public Aquifer.FluidStatus computeFluid(final int x, final int y, final int z) {
        if (y >= this.band.minY()) {
            return y < this.lavaTop ? this.lavaFloor : this.surface;
        }

        // The range is half-open: deepLavaMinY is included and deepLavaMaxY is not.
        return this.band.hasDeepLava() && y >= this.band.deepLavaMinY() && y < this.band.deepLavaMaxY()
                ? this.deepLava : this.dry;
    }

    public int maxLevel() {
        // the highest level any fluid status of this picker reaches
        return this.maxLevel;
    }
}
