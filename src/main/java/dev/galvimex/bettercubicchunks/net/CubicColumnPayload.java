/*
 * Bundles a column's client-visible heightmaps with its ground range for sending. The of factory
 * keeps only heightmap types flagged sendToClient, storing each raw long array in a compound tag
 * under the type's serialization key. It then looks up the ground range the same way
 * CubicColumnGroundPayload does. CODEC writes dimension, X, Z, the heightmap tag and both bounds,
 * with every integer as a VarInt.
 */
package dev.galvimex.bettercubicchunks.net;

import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Column metadata (client heightmaps and ground range) for a cubic column. */
public record CubicColumnPayload(ResourceKey<Level> dimension, int x, int z, CompoundTag heightmaps,
        int groundMin, int groundMax) implements CustomPacketPayload {
    /**
     * This value is stored in both bounds when the level is not cubic, has no cubic state, or
     * returns no range for the column.
     */
    public static final int GROUND_UNKNOWN = Integer.MIN_VALUE;
    public static final StreamCodec<RegistryFriendlyByteBuf, CubicColumnPayload> CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION).cast(), CubicColumnPayload::dimension,
            ByteBufCodecs.VAR_INT, CubicColumnPayload::x,
            ByteBufCodecs.VAR_INT, CubicColumnPayload::z,
            ByteBufCodecs.COMPOUND_TAG, CubicColumnPayload::heightmaps,
            ByteBufCodecs.VAR_INT, CubicColumnPayload::groundMin,
            ByteBufCodecs.VAR_INT, CubicColumnPayload::groundMax,
            CubicColumnPayload::new);

    public static CubicColumnPayload of(LevelChunk chunk) {
        CompoundTag heightmaps = new CompoundTag();
        // Types not flagged for the client are skipped, so the tag is empty when none qualify.
        // Each entry is keyed by the type's serialization key.
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
            if (entry.getKey().sendToClient()) {
                heightmaps.put(entry.getKey().getSerializationKey(), new LongArrayTag(entry.getValue().getRawData()));
            }
        }
        // ground[0] is taken as the lower bound and ground[1] as the upper.
        int[] ground = null;
        if (chunk.getLevel() instanceof ICubicServerLevel cubicLevel) {
            CubicServerLevel cubic = cubicLevel.bcc$cubic();
            if (cubic != null) {
                ground = cubic.columnGroundRange(chunk.getPos().x, chunk.getPos().z);
            }
        }
        return new CubicColumnPayload(chunk.getLevel().dimension(), chunk.getPos().x, chunk.getPos().z, heightmaps,
                ground == null ? GROUND_UNKNOWN : ground[0], ground == null ? GROUND_UNKNOWN : ground[1]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.COLUMN;
    }
}
