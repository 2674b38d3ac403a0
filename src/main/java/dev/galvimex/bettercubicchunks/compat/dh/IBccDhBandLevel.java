package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

/**
 * A level wrapper standing for one LOD band: its band index and the
 * wrapper it is based on.
 */
public interface IBccDhBandLevel {
    /**
     * The index of the LOD band this wrapper stands for.
     */
    int bcc$band();

    /** The wrapper this band level is based on. */
    ILevelWrapper bcc$base();
}
