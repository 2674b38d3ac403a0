// Stand-in for NeoForge's PayloadRegistrar, not the real one: keeps each registered payload type with its codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final List<Registration> registrations;

    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               IPayloadHandler<?> handler, boolean toClient, String version, boolean optional) {
    }

    public PayloadRegistrar(String version) {
        this(version, false, new ArrayList<>());
    }

    private PayloadRegistrar(String version, boolean optional, List<Registration> registrations) {
        this.version = version;
        this.optional = optional;
        this.registrations = registrations;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, registrations);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // The same payload type registered twice gets two entries here; NeoForge rejects the
        // second registration.
        registrations.add(new Registration(type, codec, handler, true, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration(type, codec, handler, false, version, optional));
        return this;
    }

    public List<Registration> getRegistrations() {
        return registrations;
    }
}
