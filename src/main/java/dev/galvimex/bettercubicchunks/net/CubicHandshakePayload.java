/*
 * Describes the server's cubic setup in one message: a position-packing name, the protocol
 * version, a vertical distance limit and three string-keyed maps of per-world values. CODEC
 * encodes the six fields in declaration order, writing each map as a count followed by its
 * key/value pairs. It decodes each map into a fresh HashMap, so the received maps do not keep the
 * sender's map type or ordering.
 */
package dev.galvimex.bettercubicchunks.net;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Handshake carrying the position packing, protocol version, vertical
 * distance limit and per-world metadata.
 */
public record CubicHandshakePayload(String positionPacking, int protocolVersion, int maxVerticalDistance,
        Map<String, Double> globeRadii, Map<String, String> cubeWorlds,
        Map<String, String> planetShapes) implements CustomPacketPayload {
    /**
     * globeRadii values travel as eight-byte doubles, while the other two maps carry string
     * values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicHandshakePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CubicHandshakePayload::positionPacking,
            ByteBufCodecs.VAR_INT, CubicHandshakePayload::protocolVersion,
            ByteBufCodecs.VAR_INT, CubicHandshakePayload::maxVerticalDistance,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.DOUBLE), CubicHandshakePayload::globeRadii,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), CubicHandshakePayload::cubeWorlds,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), CubicHandshakePayload::planetShapes,
            CubicHandshakePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.HANDSHAKE;
    }
}
