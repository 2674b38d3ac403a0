package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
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
 * The Fabric client-side twin of {@link BandServerLevelWrapper}: a band-N view of a client
 * level for DH. Reports the band's height range and suffixes the identifier and server
 * level key with the band, so they match the server wrapper of {@link #bcc$base()}.
 */
public final class BandClientLevelWrapper extends ClientLevelWrapper implements IServerKeyedClientLevel,
        IBccDhBandLevel {

    private final IClientLevelWrapper base;
    private final int band;
    private final int minY;
    private final int maxY;

    /**
     * The band bounds are read once here and never updated; maxY is exclusive.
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

    @Override
    public String getDhIdentifier() {
        // Must build the same string as the server band wrapper (base identifier plus band
        // suffix), or the client and server views of a band won't pair.
        return this.base.getDhIdentifier() + DhBands.identifierSuffix(this.band);
    }

    // -- IServerKeyedClientLevel --

    @Override
    public String getServerKey() {
        // Returns an empty string when the base has no server key.
        return this.base instanceof IServerKeyedClientLevel keyed ? keyed.getServerKey() : "";
    }

    @Override
    public String getServerLevelKey() {
        // Falls back to the base's DH identifier when the base has no server level key. The band
        // suffix is added either way, so each band is keyed separately.
        String baseKey = this.base instanceof IServerKeyedClientLevel keyed
                ? keyed.getServerLevelKey() : this.base.getDhIdentifier();
        return baseKey + DhBands.identifierSuffix(this.band);
    }

    // -- server-side counterpart: the band wrapper of the same band, if registered --

    @Override
    @Nullable
    public IServerLevelWrapper tryGetServerSideWrapper() {
        // The plain server wrapper is returned unchanged when it is null or does not wrap a
        // ServerLevel. Otherwise the registry's wrapper for the same band is used, falling back to
        // plain if it is not an IServerLevelWrapper.
        IServerLevelWrapper plain = super.tryGetServerSideWrapper();
        if (plain == null || !(plain.getWrappedMcObject() instanceof ServerLevel serverLevel)) {
            return plain;
        }
        ILevelWrapper wrapper = DhBandRegistry.wrapper(serverLevel, this.band, plain);
        return wrapper instanceof IServerLevelWrapper server ? server : plain;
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
