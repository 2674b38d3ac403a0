/*
 * Carries one integer, the vertical view distance, written as a VarInt, and reports the
 * client_settings identifier as its type.
 */
package dev.galvimex.bettercubicchunks.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-advertised cubic settings such as vertical view distance. */
public record CubicClientSettingsPayload(int verticalViewDistance) implements CustomPacketPayload {
    /**
     * A VarInt keeps small positive distances to one byte, while any negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicClientSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CubicClientSettingsPayload::verticalViewDistance,
            CubicClientSettingsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.CLIENT_SETTINGS;
    }
}
