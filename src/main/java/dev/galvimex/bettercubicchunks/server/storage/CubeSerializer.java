/*
 * Converts cube data between the in-memory CubeData record, an NBT compound and raw bytes. Saving
 * runs CubeData through toNbt and then toBytes, and loading runs fromBytes and then fromNbt. toNbt
 * writes a key only when there is something to store, and fromNbt treats each missing key as a
 * default: no section, null light arrays, empty lists, or false for the light flag. Both
 * directions take a biome registry, because biomes are encoded through registry holders.
 */
package dev.galvimex.bettercubicchunks.server.storage;

import com.mojang.serialization.Codec;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.CubeStatus;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.SavedTick;

import org.jetbrains.annotations.Nullable;

/**
 * NBT codecs for cube data: sections and cube metadata to and from CompoundTag, plus raw byte
 * encoding of the resulting tags.
 */
public final class CubeSerializer {

    /** Data version written under {@code "v"}. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Read-write codec shared by save and load. Air is the default state for the palette.
     */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY,
            BlockState.CODEC,
            PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    /**
     * Builds a new read-only biome codec from the given registry on each call, with plains as the
     * default entry. A cube must be read back with the same biome registry it was written with.
     */
    public static Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec(Registry<Biome> biomes) {
        return PalettedContainer.codecRO(
                biomes.asHolderIdMap(),
                biomes.holderByNameCodec(),
                PalettedContainer.Strategy.SECTION_BIOMES,
                biomes.getHolderOrThrow(Biomes.PLAINS));
    }

    private CubeSerializer() {}

    /** In-memory cube payload. For cubes without a section, {@link #section()} is {@code null}. */
    public record CubeData(
            CubeStatus status,
            @Nullable LevelChunkSection section,
            byte @Nullable [] skyLight,
            byte @Nullable [] blockLight,
            List<CompoundTag> blockEntities,
            List<SavedTick<Block>> blockTicks,
            List<SavedTick<Fluid>> fluidTicks,
            ShortList postProcessing,
            boolean lightCorrect) {

        /**
         * A missing section and an all-air section count as empty alike.
         */
        public boolean isEmptySection() {
            return section == null || section.hasOnlyAir();
        }

        @Nullable
        public LevelChunkSection section() { return section; }
    }

    /**
     * The status is stored as its ordinal cast to a byte, so reordering the CubeStatus constants
     * changes the meaning of saved cubes.
     */
    public static CompoundTag toNbt(CubeData data, Registry<Biome> biomes) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("v", FORMAT_VERSION);
        tag.putByte("status", (byte) data.status().ordinal());
        tag.putBoolean("light_correct", data.lightCorrect());

        // Section
        if (data.section() != null && !data.section().hasOnlyAir()) {
            // Block states are written only for a section that is not all air. On load, a tag
            // holding biomes but no block states gets a fresh all-air container, so an all-air
            // section comes back all-air with its biomes.
            tag.put("block_states", BLOCK_STATE_CODEC.encodeStart(
                    NbtOps.INSTANCE,
                    data.section().getStates()).getOrThrow());
            tag.put("biomes", biomeCodec(biomes).encodeStart(
                    NbtOps.INSTANCE,
                    data.section().getBiomes()).getOrThrow());
        } else if (data.section() != null) {
            // All-air section: only the biomes are written
            tag.put("biomes", biomeCodec(biomes).encodeStart(
                    NbtOps.INSTANCE,
                    data.section().getBiomes()).getOrThrow());
        }

        // Lights
        if (data.skyLight() != null) {
            // Light arrays are stored as given. A missing array is read back as null.
            tag.putByteArray("sky_light", data.skyLight());
        }
        if (data.blockLight() != null) {
            tag.putByteArray("block_light", data.blockLight());
        }

        // Cube-local payloads
        if (!data.blockEntities().isEmpty()) {
            // The block entity compounds go into the list as they are, with no per-entry encoding.
            ListTag list = new ListTag();
            list.addAll(data.blockEntities());
            tag.put("block_entities", list);
        }
        if (!data.blockTicks().isEmpty()) {
            ListTag list = new ListTag();
            // Each tick stores its block by registry key string, for example "minecraft:stone". On
            // load the string is parsed back and looked up in the same registry.
            for (SavedTick<Block> t : data.blockTicks()) {
                list.add(t.save(b -> BuiltInRegistries.BLOCK.getKey(b).toString()));
            }
            tag.put("block_ticks", list);
        }
        if (!data.fluidTicks().isEmpty()) {
            ListTag list = new ListTag();
            // Fluids are keyed by registry name, just as block ticks are.
            for (SavedTick<Fluid> t : data.fluidTicks()) {
                list.add(t.save(f -> BuiltInRegistries.FLUID.getKey(f).toString()));
            }
            tag.put("fluid_ticks", list);
        }
        if (!data.postProcessing().isEmpty()) {
            // Each post-processing entry becomes a ShortTag, and fromNbt reads the list back with
            // the short tag type.
            ListTag list = new ListTag();
            for (short s : data.postProcessing()) {
                list.add(ShortTag.valueOf(s));
            }
            tag.put("post_processing", list);
        }
        return tag;
    }

    /**
     * describe is used only in log messages, to identify the cube whose data had a recoverable
     * parse error.
     */
    public static CubeData fromNbt(CompoundTag tag, Registry<Biome> biomes, String describe) {
        CubeStatus status = CubeStatus.byOrdinal(tag.getByte("status"));
        // A status byte of EMPTY loads as TERRAIN, so a saved EMPTY cube never comes back as
        // EMPTY.
        if (status == CubeStatus.EMPTY) {
            // Cubes saved as EMPTY are loaded as TERRAIN
            status = CubeStatus.TERRAIN;
        }

        LevelChunkSection section = null;
        // A section is built when either key is present. When both are absent the section stays
        // null, which matches what toNbt writes for a cube with no section.
        if (tag.contains("block_states", Tag.TAG_COMPOUND) || tag.contains("biomes", Tag.TAG_COMPOUND)) {
            PalettedContainer<BlockState> states;
            if (tag.contains("block_states", Tag.TAG_COMPOUND)) {
                // promotePartial logs a recoverable error and keeps the partial result. getOrThrow
                // still throws when no result can be produced.
                states = BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, tag.getCompound("block_states"))
                        .promotePartial(err -> BetterCubicChunks.LOGGER.error("Recoverable error reading cube {}: {}", describe, err))
                        .getOrThrow();
            } else {
                states = new PalettedContainer<>(
                        Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                        PalettedContainer.Strategy.SECTION_STATES);
            }
            PalettedContainerRO<Holder<Biome>> biomeRo;
            if (tag.contains("biomes", Tag.TAG_COMPOUND)) {
                biomeRo = biomeCodec(biomes).parse(NbtOps.INSTANCE, tag.getCompound("biomes"))
                        .promotePartial(err -> BetterCubicChunks.LOGGER.error("Recoverable error reading cube {}: {}", describe, err))
                        .getOrThrow();
            } else {
                // A default biome container filled with plains, used when only block states were
                // stored.
                biomeRo = new PalettedContainer<>(
                        biomes.asHolderIdMap(), biomes.getHolderOrThrow(Biomes.PLAINS),
                        PalettedContainer.Strategy.SECTION_BIOMES);
            }
            section = new LevelChunkSection(states, biomeRo);
        }

        byte[] sky = tag.contains("sky_light", Tag.TAG_BYTE_ARRAY) ? tag.getByteArray("sky_light") : null;
        byte[] block = tag.contains("block_light", Tag.TAG_BYTE_ARRAY) ? tag.getByteArray("block_light") : null;

        List<CompoundTag> blockEntities = new ArrayList<>();
        // getList returns an empty list when the key is missing or has another tag type, so each
        // of these loops then runs zero times.
        ListTag beList = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < beList.size(); i++) {
            blockEntities.add(beList.getCompound(i));
        }

        List<SavedTick<Block>> blockTicks = new ArrayList<>();
        ListTag btList = tag.getList("block_ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < btList.size(); i++) {
            // loadTick gives an empty Optional when an entry cannot be read, and such ticks are
            // skipped without a log message.
            Optional<SavedTick<Block>> t = SavedTick.loadTick(btList.getCompound(i),
                    name -> BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(name)));
            t.ifPresent(blockTicks::add);
        }

        List<SavedTick<Fluid>> fluidTicks = new ArrayList<>();
        ListTag ftList = tag.getList("fluid_ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < ftList.size(); i++) {
            Optional<SavedTick<Fluid>> t = SavedTick.loadTick(ftList.getCompound(i),
                    name -> BuiltInRegistries.FLUID.getOptional(ResourceLocation.tryParse(name)));
            t.ifPresent(fluidTicks::add);
        }

        ShortList post = new ShortArrayList();
        ListTag ppList = tag.getList("post_processing", Tag.TAG_SHORT);
        for (int i = 0; i < ppList.size(); i++) {
            post.add(ppList.getShort(i));
        }

        // A missing light_correct key reads as false.
        return new CubeData(status, section, sky, block, blockEntities, blockTicks, fluidTicks, post, tag.getBoolean("light_correct"));
    }

    /**
     * Writes the compound uncompressed. An IOException is wrapped in an unchecked exception, so
     * callers need no checked handling.
     */
    public static byte[] toBytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            NbtIo.write(tag, new DataOutputStream(bos));
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to encode cube NBT", e);
        }
    }

    /**
     * The read uses an unlimited heap accounter, so no size limit applies to the decoded tag.
     */
    public static CompoundTag fromBytes(byte[] bytes) {
        try {
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new RuntimeException("Failed to decode cube NBT", e);
        }
    }
}
