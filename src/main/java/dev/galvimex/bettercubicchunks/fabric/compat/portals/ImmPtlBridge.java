package dev.galvimex.bettercubicchunks.fabric.compat.portals;

import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Fabric side of {@link PortalCompat.Bridge}: reports a player's loader rings captured from
 * Immersive Portals and resolves its client worlds.
 */
public final class ImmPtlBridge implements PortalCompat.Bridge {
    @Override
    public void forEachLoader(ServerPlayer player, Consumer<PortalCompat.Loader> consumer) {
        // Hands over the list published by the player's last finished loader pass; a player with
        // no finished pass yields nothing.
        for (PortalCompat.Loader loader : ImmPtlLoaderCapture.loadersFor(player)) {
            consumer.accept(loader);
        }
    }

    @Override
    public @Nullable ClientLevel clientLevel(ResourceKey<Level> dimension) {
        // May return null, so callers must handle a dimension with no client world.
        return ImmPtlClientBridge.level(dimension);
    }
}
