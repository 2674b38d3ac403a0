/*
 * Names one cube for the client to unload, by its dimension and a packed long key. CODEC writes
 * the dimension's resource key and then the key as a VarLong, reading them back in that order, and
 * type ties the record to the cube_unload identifier.
 */
package dev.galvimex.bettercubicchunks.net;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Tells the client to unload a cube. */
public record CubeUnloadPayload(ResourceKey<Level> dimension, long cubeKey) implements CustomPacketPayload {
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeUnloadPayload> CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION).cast(), CubeUnloadPayload::dimension,
            ByteBufCodecs.VAR_LONG, CubeUnloadPayload::cubeKey,
            CubeUnloadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.CUBE_UNLOAD;
    }
}
