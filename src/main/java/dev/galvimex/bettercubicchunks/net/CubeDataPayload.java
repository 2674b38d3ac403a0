/*
 * Turns one 16-block-tall section of a loaded column into a network payload and back. The static
 * of method copies the section's serialized blocks, its sky and block light arrays from the light
 * engine, and the block entities whose Y lies inside the section. It then keys the result by
 * dimension and a packed section position. CODEC writes the seven record fields in a fixed order
 * and reads them back in that same order. BlockEntityInfo carries each block entity with its local
 * X and Z squeezed into one int, which pos rebuilds from the column coordinates.
 */
package dev.galvimex.bettercubicchunks.net;

import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** Per-section cube payload. Section data is limited to 1 MiB. */
public record CubeDataPayload(
        ResourceKey<Level> dimension,
        long cubeKey,
        byte[] sectionData,
        Optional<byte[]> skyLight,
        Optional<byte[]> blockLight,
        List<BlockEntityInfo> blockEntities,
        int absentNeighbours) implements CustomPacketPayload {
    private static final int MAX_SECTION_BYTES = 1 << 20;
    /**
     * A full light layer is 2048 bytes (4096 blocks at four bits each), and the codec refuses
     * longer arrays; the zero-length array that layer can produce still fits.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, byte[]> LIGHT_CODEC = ByteBufCodecs.byteArray(2048).cast();
    private static final StreamCodec<RegistryFriendlyByteBuf, ResourceKey<Level>> DIMENSION_CODEC = ResourceKey.streamCodec(Registries.DIMENSION).cast();
    private static final StreamCodec<RegistryFriendlyByteBuf, byte[]> SECTION_CODEC = ByteBufCodecs.byteArray(MAX_SECTION_BYTES).cast();
    private static final StreamCodec<RegistryFriendlyByteBuf, Optional<byte[]>> OPTIONAL_LIGHT_CODEC = ByteBufCodecs.optional(LIGHT_CODEC);

    /**
     * The field order here must stay identical to the decoder below, since nothing on the wire
     * labels the fields; the two light entries are sky first, then block.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeDataPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                DIMENSION_CODEC.encode(buf, payload.dimension());
                ByteBufCodecs.VAR_LONG.encode(buf, payload.cubeKey());
                SECTION_CODEC.encode(buf, payload.sectionData());
                OPTIONAL_LIGHT_CODEC.encode(buf, payload.skyLight());
                OPTIONAL_LIGHT_CODEC.encode(buf, payload.blockLight());
                BlockEntityInfo.LIST_CODEC.encode(buf, payload.blockEntities());
                ByteBufCodecs.VAR_INT.encode(buf, payload.absentNeighbours());
            },
            buf -> new CubeDataPayload(
                    DIMENSION_CODEC.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    SECTION_CODEC.decode(buf),
                    OPTIONAL_LIGHT_CODEC.decode(buf),
                    OPTIONAL_LIGHT_CODEC.decode(buf),
                    BlockEntityInfo.LIST_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    public record BlockEntityInfo(int packedXZ, int y, BlockEntityType<?> type, Optional<CompoundTag> tag) {
        public static final StreamCodec<RegistryFriendlyByteBuf, BlockEntityInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, BlockEntityInfo::packedXZ,
                ByteBufCodecs.VAR_INT, BlockEntityInfo::y,
                ByteBufCodecs.registry(Registries.BLOCK_ENTITY_TYPE), BlockEntityInfo::type,
                ByteBufCodecs.optional(ByteBufCodecs.COMPOUND_TAG), BlockEntityInfo::tag,
                BlockEntityInfo::new);
        public static final StreamCodec<RegistryFriendlyByteBuf, List<BlockEntityInfo>> LIST_CODEC = CODEC.apply(ByteBufCodecs.list());

        /**
         * The block entity must be attached to a level, since that level's registry access is read
         * for the update tag. An empty update tag becomes an empty Optional, so only the presence
         * flag is sent for it.
         */
        public static BlockEntityInfo of(BlockEntity blockEntity) {
            CompoundTag tag = blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess());
            BlockPos pos = blockEntity.getBlockPos();
            // Local X goes in bits 4-7 and local Z in bits 0-3. For a block at x=-3, z=20,
            // sectionRelative gives 13 and 4, so packed = 13<<4 | 4 = 212.
            int packed = (SectionPos.sectionRelative(pos.getX()) << 4) | SectionPos.sectionRelative(pos.getZ());
            return new BlockEntityInfo(packed, pos.getY(), blockEntity.getType(),
                    tag.isEmpty() ? Optional.empty() : Optional.of(tag));
        }

        /**
         * Reverses the packing: with packedXZ=212, chunkX=-1 and chunkZ=1 it yields x = -16 + 13 =
         * -3 and z = 16 + 4 = 20. Y is stored absolute and passed through unchanged.
         */
        public BlockPos pos(int chunkX, int chunkZ) {
            return new BlockPos((chunkX << 4) + ((packedXZ >> 4) & 15), y, (chunkZ << 4) + (packedXZ & 15));
        }
    }

    public static CubeDataPayload of(LevelChunk chunk, int sectionIndex, LevelLightEngine lightEngine, int absentNeighbours) {
        int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
        LevelChunkSection section = chunk.getSections()[sectionIndex];
        // The serialized size only sets the starting capacity; the array copied out is sized from
        // the bytes actually written.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(section.getSerializedSize()));
        section.write(buf);
        byte[] sectionData = new byte[buf.readableBytes()];
        buf.readBytes(sectionData);
        buf.release();

        SectionPos pos = SectionPos.of(chunk.getPos(), sectionY);
        Optional<byte[]> sky = layer(lightEngine, LightLayer.SKY, pos);
        Optional<byte[]> block = layer(lightEngine, LightLayer.BLOCK, pos);

        List<BlockEntityInfo> blockEntities = new ArrayList<>();
        // This is the block Y range of the section: sectionY=-2 gives minY=-32, so block entities
        // with y from -32 to -17 are kept.
        int minY = sectionY << 4;
        // Every block entity of the whole column is scanned and filtered by Y, so the cost grows
        // with the column's total count rather than this section's.
        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
            int y = entry.getKey().getY();
            if (y >= minY && y < minY + 16) {
                blockEntities.add(BlockEntityInfo.of(entry.getValue()));
            }
        }

        // Packs column X, section Y and column Z into one long, which travels as cubeKey.
        long key = SectionPos.asLong(chunk.getPos().x, sectionY, chunk.getPos().z);
        return new CubeDataPayload(chunk.getLevel().dimension(), key, sectionData, sky, block, blockEntities, absentNeighbours);
    }

    /**
     * There are three outcomes. No layer for the section gives an empty Optional, and a layer
     * reporting itself empty gives a zero-length array. Otherwise a copy of the nibble data is
     * sent, so the payload does not share the engine's array.
     */
    private static Optional<byte[]> layer(LevelLightEngine engine, LightLayer layer, SectionPos pos) {
        DataLayer data = engine.getLayerListener(layer).getDataLayerData(pos);
        if (data == null) {
            return Optional.empty();
        }
        if (data.isEmpty()) {
            return Optional.of(new byte[0]);
        }
        return Optional.of(data.copy().getData());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return CubicNetworking.CUBE_DATA;
    }

    /** True when section slot {@code i} of the column is the sentinel. */
    public static boolean isSentinelSlot(ICubicColumn column, int i) {
        return column.bcc$isSentinel(i);
    }

    /** Sky light data, or null when absent. */
    @Nullable
    public byte[] skyLightOrNull() {
        return skyLight.orElse(null);
    }
}
