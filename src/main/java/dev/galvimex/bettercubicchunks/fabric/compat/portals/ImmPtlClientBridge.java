package dev.galvimex.bettercubicchunks.fabric.compat.portals;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * Looks up Immersive Portals's client worlds by dimension.
 */
final class ImmPtlClientBridge {
    private ImmPtlClientBridge() {
    }

    /**
     * Null whenever either check fails; ClientWorldLoader is only queried after it reports it is
     * initialized.
     */
    static @Nullable class_638 level(class_5321<class_1937> dimension) {
        if (!class_310.method_1551().method_18854() || !ClientWorldLoader.getIsInitialized()) {
            return null;
        }

        return ClientWorldLoader.getOptionalWorld(dimension);
    }
}
