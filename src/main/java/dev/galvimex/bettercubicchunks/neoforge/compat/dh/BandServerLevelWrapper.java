package dev.galvimex.bettercubicchunks.neoforge.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhBandLevel;

import java.io.File;

import net.minecraft.server.level.ServerLevel;

/**
 * A {@link ServerLevelWrapper_neoforge} variant that serves a single Y band of a
 * server level.
 *
 * <p>The identifiers DH keys on carry the band's suffix, and the save folder
 * ({@link #getMcSaveFolder()}) is a per-band subfolder of {@link #base}'s, so each
 * band is kept apart from the base level and from the other bands.
 */
public final class BandServerLevelWrapper extends ServerLevelWrapper_neoforge implements IBccDhBandLevel {
    private final ServerLevelWrapper_neoforge base;
    private final int band;
    private final int minY;
    private final int maxY;

    public BandServerLevelWrapper(ServerLevel level, ServerLevelWrapper_neoforge base, int band) {
        super(level);
        this.base = base;
        this.band = band;
        // Same range rule as the client wrapper: minY is inclusive and maxY is exclusive.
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
        // base may still be unset while the super constructor runs
        return this.base == null ? super.getDhIdentifier() : this.base.getDhIdentifier() + DhBands.identifierSuffix(this.band);
    }

    /**
     * The base level's keyed dimension name with the band's suffix, so every band
     * is keyed separately from the base level.
     */
    @Override
    public String getKeyedLevelDimensionName() {
        // Suffixing the base's keyed name gives each band its own key, distinct from the base
        // level's.
        return this.base.getKeyedLevelDimensionName() + DhBands.identifierSuffix(this.band);
    }

    @Override
    public File getMcSaveFolder() {
        // Each band saves to its own "bcc_dh" folder plus the band suffix, inside the base level's
        // save folder. Two bands therefore never share a folder, and none writes into the base's
        // own data.
        return new File(this.base.getMcSaveFolder(), "bcc_dh" + DhBands.identifierSuffix(this.band));
    }

    public void onUnload() {
        // Clears this wrapper's DH level reference when it is unloaded.
        this.setDhLevel(null);
    }

    @Override
    public String toString() {
        return "Wrapped{" + this.getLevel() + "@" + this.getDhIdentifier() + "}";
    }
}
