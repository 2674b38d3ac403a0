package dev.galvimex.bettercubicchunks.fabric;

import dev.galvimex.bettercubicchunks.platform.IPlatformNetworking;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Fabric implementation of {@link IPlatformNetworking}.
 *
 * <p>The client-to-server send path is set by
 * {@code BetterCubicChunksFabricClient#onInitializeClient}; this keeps the
 * dedicated-server jar from referencing client-only networking classes.
 */
public final class FabricNetworking implements IPlatformNetworking {

    /**
     * Fails fast by default. On a dedicated server, or before the client entrypoint replaces it,
     * sendToServer throws IllegalStateException.
     */
    public static volatile Consumer<class_8710> clientSender = p -> {
        throw new IllegalStateException("Not on a client");
    };

    /**
     * Reports every type as unreceivable until the client installs the real check, so callers can
     * test before sending. Volatile so other threads see the client's write.
     */
    public static volatile Predicate<class_8710.class_9154<?>> clientCanSend = t -> false;

    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(class_8710 payload) {
        clientSender.accept(payload);
    }

    @Override
    public boolean canServerReceive(class_8710.class_9154<?> type) {
        return clientCanSend.test(type);
    }
}
