package dev.galvimex.bettercubicchunks.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface IPlatformNetworking {

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * canServerReceive tells whether the connected server accepts a payload type before it is sent
     * this way.
     */
    void sendToServer(CustomPacketPayload payload);

    /** Whether the connected server can receive payloads of the given type. */
    boolean canServerReceive(CustomPacketPayload.Type<?> type);
}
