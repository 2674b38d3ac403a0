package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhBandLevel;

import java.io.File;

import net.minecraft.server.level.ServerLevel;

/**
 * A band-N view of a server level for DH's backend (see
 * {@link dev.galvimex.bettercubicchunks.compat.dh.IBccDhBandLevel}). Reports the
 * band's slice of the level as its own height range, and routes the identifier, the
 * keyed dimension name and the save folder through the band suffix so that bands
 * don't share DH data.
 */
public final class BandServerLevelWrapper extends ServerLevelWrapper implements IBccDhBandLevel {

    private final ServerLevelWrapper base;
    private final int band;
    private final int minY;
    private final int maxY;

    /**
     * The band bounds are read once here and never updated; maxY is exclusive.
     */
    public BandServerLevelWrapper(ServerLevel level, ServerLevelWrapper base, int band) {
        super(level);
        this.base = base;
        this.band = band;
        this.minY = DhBands.minY(level, band);
        this.maxY = DhBands.maxYExclusive(level, band);
    }

    @Override
    public int bcc$band() {
        return this.band;
    }

    @Override
    public ILevelWrapper bcc$base() {
        return this.base;
    }

    @Override
    public int getMinHeight() {
        return this.minY;
    }

    @Override
    public int getMaxHeight() {
        return this.maxY;
    }

    @Override
    public String getDhIdentifier() {
        // The base is still null while the super constructor runs.
        return this.base == null
                ? super.getDhIdentifier()
                : this.base.getDhIdentifier() + DhBands.identifierSuffix(this.band);
    }

    @Override
    public String getKeyedLevelDimensionName() {
        // There is no null check on base here, unlike getDhIdentifier, so this must not be reached
        // while the super constructor is still running.
        return this.base.getKeyedLevelDimensionName() + DhBands.identifierSuffix(this.band);
    }

    // Each band gets its own sub-folder of the base wrapper's save folder.
    @Override
    public File getMcSaveFolder() {
        // The same base folder and band always give the same path, so a band finds its data again
        // after a restart.
        return new File(this.base.getMcSaveFolder(), "bcc_dh" + DhBands.identifierSuffix(this.band));
    }

    /** Detaches the DH level from this wrapper. */
    public void onUnload() {
        this.setDhLevel(null);
    }

    @Override
    public String toString() {
        return "Wrapped{" + this.getLevel() + "@" + this.getDhIdentifier() + "}";
    }
}
