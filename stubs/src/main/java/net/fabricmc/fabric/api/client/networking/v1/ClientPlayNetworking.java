// Stand-in for Fabric API's ClientPlayNetworking, not the real one: keeps the client's payload receivers; hands sent payloads to a settable sender.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Keeps client receivers by payload type, which need a server-to-client codec first; send hands
 * each payload to the settable sender, which drops it by default, where Fabric API throws if not
 * connected.
 */
public final class ClientPlayNetworking {
    public static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    public static Consumer<CustomPacketPayload> sender = payload -> {
    };

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().codecs.containsKey(type)) {
            throw new IllegalArgumentException("No payload type registered for " + type.id());
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.playC2S().codecs.containsKey(type);
    }

    public static void send(CustomPacketPayload payload) {
        sender.accept(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}
