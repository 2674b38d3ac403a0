package dev.galvimex.bettercubicchunks.server.gen;

import net.minecraft.world.level.chunk.CarvingMask;

/**
 * A carving mask sized to a generation window. Marks outside the window are
 * ignored.
 */
final class WindowedCarvingMask extends CarvingMask {

    private final int minY;
    private final int maxY;

    WindowedCarvingMask(CubeGenWindow window) {
        // The mask spans only the window's height, starting at the window's minimum Y.
        super(window.getHeight(), window.getMinBuildHeight());
        this.minY = window.getMinBuildHeight();
        this.maxY = window.getMaxBuildHeight();
    }

    @Override
    public void set(int x, int y, int z) {
        // The maximum is exclusive. Marks outside the window would fall outside the window-sized
        // storage, so they are dropped.
        if (y >= this.minY && y < this.maxY) super.set(x, y, z);
    }

    @Override
    public boolean get(int x, int y, int z) {
        // Out-of-window positions are reported as already carved; in-window it delegates.
        return y < this.minY || y >= this.maxY || super.get(x, y, z);
    }
}
