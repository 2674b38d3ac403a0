/*
 * Presents one vertical band of a client level to Distant Horizons as a level of its own. The
 * constructor fixes the band's height range from DhBands. The identifier and server level key are
 * the base wrapper's with the band's suffix appended, so each band is keyed apart from the base
 * and from the other bands. When a server-side wrapper exists, the registry's wrapper for this
 * band replaces the plain one.
 */
package dev.galvimex.bettercubicchunks.neoforge.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.level.IServerKeyedClientLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhBandRegistry;
import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhBandLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link ClientLevelWrapper_neoforge} variant that serves a single Y band of a
 * client level.
 *
 * <p>Like {@link BandServerLevelWrapper}, the identifier and server level key gain
 * the band's suffix, and {@link #tryGetServerSideWrapper()} resolves the matching
 * server-side band wrapper when one is registered.
 */
public final class BandClientLevelWrapper extends ClientLevelWrapper_neoforge implements IServerKeyedClientLevel, IBccDhBandLevel {
    /**
     * Wrapper of the whole client level; identifiers and keys are read from it on each call rather
     * than cached.
     */
    private final IClientLevelWrapper base;
    private final int band;
    private final int minY;
    private final int maxY;

    /**
     * The height range is computed once here, so getMinHeight and getMaxHeight return fixed
     * values, the upper one exclusive.
     */
    public BandClientLevelWrapper(ClientLevel level, IClientLevelWrapper base, int band) {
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

    public String getDhIdentifier() {
        return this.base.getDhIdentifier() + DhBands.identifierSuffix(this.band);
    }

    // --- IServerKeyedClientLevel ---

    @Override
    public String getServerKey() {
        return this.base instanceof IServerKeyedClientLevel keyed ? keyed.getServerKey() : "";
    }

    @Override
    public String getServerLevelKey() {
        // A base that is not server-keyed falls back to its DH identifier, so the band key still
        // carries the suffix.
        String key = this.base instanceof IServerKeyedClientLevel keyed
                ? keyed.getServerLevelKey()
                : this.base.getDhIdentifier();
        return key + DhBands.identifierSuffix(this.band);
    }

    @Override
    @Nullable
    public IServerLevelWrapper tryGetServerSideWrapper() {
        // A null from super is returned unchanged, and the plain wrapper is kept when the wrapped
        // object is not a ServerLevel or the registry gives no server wrapper.
        IServerLevelWrapper plain = super.tryGetServerSideWrapper();
        if (plain != null && plain.getWrappedMcObject() instanceof ServerLevel serverLevel) {
            ILevelWrapper wrapper = DhBandRegistry.wrapper(serverLevel, this.band, plain);
            return wrapper instanceof IServerLevelWrapper server ? server : plain;
        }
        return plain;
    }

    public void onUnload() {
        // Detaches the DH level from this wrapper.
        this.setDhLevel(null);
    }

    @Override
    public String toString() {
        return "Wrapped{" + this.getLevel() + "@" + this.getDhIdentifier() + "}";
    }
}
