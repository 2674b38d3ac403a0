/*
 * Encodes each cubic payload with its StreamCodec on a registry-aware buffer, decodes it, and
 * checks the value comes back equal with no bytes left over. Values sit at edges: extreme
 * coordinates, Long and Integer limits, the GROUND_UNKNOWN marker, empty and present Optionals and
 * empty arrays. The cube data test first registers two block entity types, since BlockEntityInfo
 * carries a type that the buffer's registry access must resolve.
 */
package dev.galvimex.bettercubicchunks.net;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource.PlanetShape;
import dev.galvimex.bettercubicchunks.core.PositionPacking;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

class CubicNetworkingTest {
    private static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    private static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // Registry access holds only the block entity type registry, the only one these codecs are
        // shown to need.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                new RegistryAccess.ImmutableRegistryAccess(List.of(BuiltInRegistries.BLOCK_ENTITY_TYPE)));
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Zero readable bytes shows decode read exactly what encode wrote, with nothing under-read
        // or left trailing.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void smallPayloadsSurviveTheirCodecs() {
        PlanetShape shape = new PlanetShape(90, 0.5, 0, 1.0E7, -20);
        // The packing is sent by enum name and resolved with fromName; the planet shape travels in
        // its wire form and must come back through fromWire.
        CubicHandshakePayload hs = new CubicHandshakePayload(PositionPacking.HUGE.name(), CubicNetworking.PROTOCOL_VERSION, 12,
                Map.of("minecraft:overworld", 2500.5), Map.of("minecraft:the_nether", "320,60,CENTRAL,50,10"),
                Map.of("minecraft:overworld", shape.toWire()));
        CubicHandshakePayload back = trip(CubicNetworking.HANDSHAKE_CODEC, hs);
        assertEquals(hs, back);
        assertEquals(PositionPacking.HUGE, PositionPacking.fromName(back.positionPacking()));
        assertEquals(shape, PlanetShape.fromWire(back.planetShapes().get("minecraft:overworld")));

        CompoundTag heightmaps = new CompoundTag();
        heightmaps.put("MOTION_BLOCKING", new LongArrayTag(new long[] {1, -2, Long.MAX_VALUE}));
        // A far negative x, plus GROUND_UNKNOWN in one ground slot and 4000 in the other.
        CubicColumnPayload column = new CubicColumnPayload(NETHER, -30_000_000, 17, heightmaps, CubicColumnPayload.GROUND_UNKNOWN, 4000);
        assertEquals(column, trip(CubicNetworking.COLUMN_CODEC, column));
        CubicColumnGroundPayload ground = new CubicColumnGroundPayload(Level.OVERWORLD, 5, -9, Integer.MIN_VALUE, -64);
        assertEquals(ground, trip(CubicNetworking.COLUMN_GROUND_CODEC, ground));
        // A key near Long.MIN_VALUE tests the full 64-bit range.
        CubeUnloadPayload unload = new CubeUnloadPayload(NETHER, Long.MIN_VALUE + 7);
        assertEquals(unload, trip(CubicNetworking.CUBE_UNLOAD_CODEC, unload));
        CubicClientSettingsPayload settings = new CubicClientSettingsPayload(24);
        assertEquals(settings, trip(CubicNetworking.CLIENT_SETTINGS_CODEC, settings));
    }

    @Test
    void cubeDataKeepsSectionLightAndBlockEntities() {
        // The factories return null; the codec only has to map the type to its registry id and
        // back.
        BlockEntityType<BlockEntity> chest = new BlockEntityType<>((p, s) -> null);
        BlockEntityType<BlockEntity> sign = new BlockEntityType<>((p, s) -> null);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("chest"), chest);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("sign"), sign);
        // A fixed seed makes the random section and light bytes repeat on every run; the sky array
        // is 2048 bytes, one light layer of a 16-cubed section.
        Random random = new Random(3);
        byte[] section = new byte[9000], sky = new byte[2048];
        random.nextBytes(section);
        random.nextBytes(sky);
        CompoundTag tag = new CompoundTag();
        tag.putString("CustomName", "box");
        List<CubeDataPayload.BlockEntityInfo> entities = List.of(
                new CubeDataPayload.BlockEntityInfo(93, -17, sign, Optional.of(tag)),
                new CubeDataPayload.BlockEntityInfo(0, 300, chest, Optional.empty()));
        // Block light is present but empty, which must stay separate from absent; absentNeighbours
        // uses an alternating bitmask.
        CubeDataPayload data = new CubeDataPayload(NETHER, -123456789L, section, Optional.of(sky), Optional.of(new byte[0]), entities, 0b101010);
        // The record holds arrays, and record equality compares arrays by reference, so each field
        // is checked on its own, not with assertEquals on the whole payload.
        CubeDataPayload back = trip(CubicNetworking.CUBE_DATA_CODEC, data);
        assertEquals(NETHER, back.dimension());
        assertEquals(data.cubeKey(), back.cubeKey());
        assertArrayEquals(section, back.sectionData());
        assertArrayEquals(sky, back.skyLight().orElseThrow());
        assertArrayEquals(new byte[0], back.blockLight().orElseThrow());
        assertEquals(entities, back.blockEntities());
        assertEquals(0b101010, back.absentNeighbours());

        // Sky light absent but block light present: the two Optionals must be encoded
        // independently, not as one flag.
        CubeDataPayload dark = trip(CubicNetworking.CUBE_DATA_CODEC,
                new CubeDataPayload(Level.OVERWORLD, 0, new byte[0], Optional.empty(), Optional.of(sky), List.of(), 0));
        assertTrue(dark.skyLight().isEmpty());
        assertArrayEquals(sky, dark.blockLight().orElseThrow());
    }
}
