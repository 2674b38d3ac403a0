/*
 * Central table of the custom payload types and codecs. Each Type gets an identifier in the
 * bettercubicchunks namespace from the private type helper, and each payload record's type()
 * returns its matching constant here. The codec fields re-expose each record's own CODEC, so every
 * type and codec can be found in one place.
 */
package dev.galvimex.bettercubicchunks.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** All custom payloads for the Better Cubicchunks protocol. */
public final class CubicNetworking {
    public static final int PROTOCOL_VERSION = 8;

    /**
     * The path strings must all differ, since each identifier names one payload kind; renaming one
     * changes the identifier that both sides expect.
     */
    public static final CustomPacketPayload.Type<CubicColumnPayload> COLUMN = type("column");
    public static final CustomPacketPayload.Type<CubicColumnGroundPayload> COLUMN_GROUND = type("column_ground");
    public static final CustomPacketPayload.Type<CubeDataPayload> CUBE_DATA = type("cube_data");
    public static final CustomPacketPayload.Type<CubeUnloadPayload> CUBE_UNLOAD = type("cube_unload");
    public static final CustomPacketPayload.Type<CubicHandshakePayload> HANDSHAKE = type("handshake");
    public static final CustomPacketPayload.Type<CubicClientSettingsPayload> CLIENT_SETTINGS = type("client_settings");

    public static final StreamCodec<RegistryFriendlyByteBuf, CubicColumnPayload> COLUMN_CODEC = CubicColumnPayload.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicColumnGroundPayload> COLUMN_GROUND_CODEC = CubicColumnGroundPayload.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeDataPayload> CUBE_DATA_CODEC = CubeDataPayload.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeUnloadPayload> CUBE_UNLOAD_CODEC = CubeUnloadPayload.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicHandshakePayload> HANDSHAKE_CODEC = CubicHandshakePayload.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicClientSettingsPayload> CLIENT_SETTINGS_CODEC = CubicClientSettingsPayload.CODEC;

    private CubicNetworking() {
    }

    /**
     * Builds bettercubicchunks:<path>; for example, the path cube_data becomes
     * bettercubicchunks:cube_data.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bettercubicchunks", path));
    }
}
