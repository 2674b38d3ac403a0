/*
 * Reports the occupied ground range of one column, identified by dimension and column X and Z. The
 * of factory asks the level's cubic server state for the range. When the level is not cubic, has
 * no cubic state, or yields no range, it fills both bounds with Integer.MIN_VALUE. CODEC sends the
 * coordinates as VarInts and the two bounds as fixed four-byte ints.
 */
package dev.galvimex.bettercubicchunks.net;

import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** Occupied ground range for a cubic column. */
public record CubicColumnGroundPayload(ResourceKey<Level> dimension, int x, int z, int groundMin, int groundMax)
        implements CustomPacketPayload {
    /**
     * The bounds use plain INT, so the Integer.MIN_VALUE marker costs four bytes like any other
     * value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicColumnGroundPayload> CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION).cast(), CubicColumnGroundPayload::dimension,
            ByteBufCodecs.VAR_INT, CubicColumnGroundPayload::x,
            ByteBufCodecs.VAR_INT, CubicColumnGroundPayload::z,
            ByteBufCodecs.INT, CubicColumnGroundPayload::groundMin,
            ByteBufCodecs.INT, CubicColumnGroundPayload::groundMax,
            CubicColumnGroundPayload::new);

    /**
     * columnGroundRange is read as a two-element array, with index 0 as the lower bound and index
     * 1 as the upper. A null result and a non-cubic level both produce the same MIN_VALUE pair.
     */
    public static CubicColumnGroundPayload of(LevelChunk chunk) {
        int[] ground = null;
        if (chunk.getLevel() instanceof ICubicServerLevel cubicLevel) {
            CubicServerLevel cubic = cubicLevel.bcc$cubic();
            if (cubic != null) {
                ground = cubic.columnGroundRange(chunk.getPos().x, chunk.getPos().z);
            }
        }
        return new CubicColumnGroundPayload(chunk.getLevel().dimension(), chunk.getPos().x, chunk.getPos().z,
                ground == null ? Integer.MIN_VALUE : ground[0], ground == null ? Integer.MIN_VALUE : ground[1]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.COLUMN_GROUND;
    }
}
