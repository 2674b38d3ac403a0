/*
 * Forwards each networking call to an implementation that Services.load finds on first use, so the
 * lookup waits until something actually sends or queries; later calls reuse the cached result.
 */
package dev.galvimex.bettercubicchunks.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Forwards every networking call to the loader implementation, resolved on first use.
 */
final class LazyNetworking implements IPlatformNetworking {

    /**
     * Volatile so that a thread reading it outside the lock sees a fully set delegate.
     */
    private volatile IPlatformNetworking delegate;

    private IPlatformNetworking delegate() {
        IPlatformNetworking found = delegate;
        if (found == null) {
            synchronized (this) {
                // Re-read under the lock so that threads racing past the first check load only
                // once.
                found = delegate;
                if (found == null) {
                    delegate = found = Services.load(IPlatformNetworking.class);
                }
            }
        }
        return found;
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        delegate().sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        delegate().sendToServer(payload);
    }

    @Override
    public boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        return delegate().canServerReceive(type);
    }
}
