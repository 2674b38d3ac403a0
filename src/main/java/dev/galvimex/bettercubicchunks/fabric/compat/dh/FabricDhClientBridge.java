package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of {@link FabricDhBridge}, only used for client-side levels.
 */
final class FabricDhClientBridge {

    private FabricDhClientBridge() {
    }

    @Nullable
    static ILevelWrapper plainWrapper(Level level) {
        // Returns null for any level that is not a ClientLevel.
        return level instanceof ClientLevel client ? ClientLevelWrapper.getWrapper(client) : null;
    }

    /**
     * The client twin of the server-side band wrapper; null unless both the level and
     * the base wrapper are client-side.
     */
    @Nullable
    static ILevelWrapper newBandWrapper(Level level, ILevelWrapper base, int band) {
        // A mismatched level and base give null rather than a wrapper, so callers must handle
        // null.
        if (level instanceof ClientLevel client && base instanceof IClientLevelWrapper clientBase) {
            return new BandClientLevelWrapper(client, clientBase, band);
        }
        return null;
    }
}
