/*
 * Builds Distant Horizons wrappers for client levels: either the plain wrapper for the level or a
 * new band wrapper over a given base.
 */
package dev.galvimex.bettercubicchunks.neoforge.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the NeoForge client-side level wrappers; kept in its own class so the
 * client classes are only referenced from client levels.
 */
final class NeoForgeDhClientBridge {
    /**
     * Private constructor, since only the static methods are used.
     */
    private NeoForgeDhClientBridge() {
    }

    @Nullable
    static ILevelWrapper plainWrapper(Level level) {
        return level instanceof ClientLevel clientLevel ? ClientLevelWrapper_neoforge.getWrapper(clientLevel) : null;
    }

    @Nullable
    static ILevelWrapper newBandWrapper(Level level, ILevelWrapper base, int band) {
        // Both checks must pass, so a non-client level or a base that is not a client wrapper
        // yields null rather than a band wrapper.
        if (level instanceof ClientLevel clientLevel && base instanceof IClientLevelWrapper clientBase) {
            return new BandClientLevelWrapper(clientLevel, clientBase, band);
        }
        return null;
    }
}
