/*
 * Returns the Immersive Portals client world for a dimension, or null when called off the client
 * thread or before its world loader is initialized.
 */
package dev.galvimex.bettercubicchunks.fabric.compat.portals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * Looks up Immersive Portals's client worlds by dimension.
 */
final class ImmPtlClientBridge {
    private ImmPtlClientBridge() {
    }

    static @Nullable ClientLevel level(ResourceKey<Level> dimension) {
        // Both checks come first, so the world loader is only queried on the client thread after
        // initialization; otherwise callers get null.
        if (!Minecraft.getInstance().isSameThread() || !ClientWorldLoader.getIsInitialized()) {
            return null;
        }

        return ClientWorldLoader.getOptionalWorld(dimension);
    }
}
