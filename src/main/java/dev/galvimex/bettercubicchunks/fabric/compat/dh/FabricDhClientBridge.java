package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of {@link FabricDhBridge}, only used for client-side levels.
 */
final class FabricDhClientBridge {

    private FabricDhClientBridge() {
    }

    @Nullable
    static ILevelWrapper plainWrapper(class_1937 level) {
        // Returns null for any level that is not a class_638.
        return level instanceof class_638 client ? ClientLevelWrapper.getWrapper(client) : null;
    }

    /**
     * The client twin of the server-side band wrapper; null unless both the level and
     * the base wrapper are client-side.
     */
    @Nullable
    static ILevelWrapper newBandWrapper(class_1937 level, ILevelWrapper base, int band) {
        // A mismatched level and base give null rather than a wrapper, so callers must handle
        // null.
        if (level instanceof class_638 client && base instanceof IClientLevelWrapper clientBase) {
            return new BandClientLevelWrapper(client, clientBase, band);
        }
        return null;
    }
}
