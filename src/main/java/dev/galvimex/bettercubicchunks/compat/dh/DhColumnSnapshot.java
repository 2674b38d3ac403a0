/*
 * Builds a standalone ProtoChunk copy of one vertical band of a cubic column, or returns a verdict
 * explaining why no copy was made. `of` scans the column's sections from the band's top downward.
 * It looks for the topmost contiguous run of sections at DECORATED or later that holds blocks. It
 * returns RETRY while a neighbouring gap is still coming, and TRUNCATED when blocks above the run,
 * a run outside the generator's terrain band, or an open floor would make the copy misleading.
 * Sections below the run are padded with a section built from the run's bottom layer, and copied
 * sections are cloned by writing them to a buffer and reading them into new sections.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;

import io.netty.buffer.Unpooled;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.jetbrains.annotations.Nullable;

public final class DhColumnSnapshot {

    /**
     * Only OK carries a chunk; every other verdict is returned through one of the shared chunkless
     * results below.
     */
    public enum Verdict { OK, NOTHING_IN_BAND, RETRY, AIR_ONLY, TRUNCATED }

    public record Result(Verdict verdict, @Nullable ProtoChunk chunk) {
    }

    private static final Result NOTHING = new Result(Verdict.NOTHING_IN_BAND, null);
    private static final Result RETRY = new Result(Verdict.RETRY, null);
    private static final Result AIR = new Result(Verdict.AIR_ONLY, null);
    private static final Result CUT = new Result(Verdict.TRUNCATED, null);

    private DhColumnSnapshot() {
    }

    /**
     * Returns OK with a FULL-status ProtoChunk holding the copied run plus padding, or a chunkless
     * verdict; a column without cubic state yields NOTHING_IN_BAND.
     */
    public static Result of(Level level, LevelChunk chunk, int band) {
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return NOTHING;
        }
        int bandMin = DhBands.minY(level, band);
        int bandMax = DhBands.maxYExclusive(level, band);
        // Converts the band's world Y range to section indexes, clamped to the column's storage;
        // for example, a band of 0 to 256 covers section Y 0 (0 >> 4) to 15 (255 >> 4).
        int loIndex = Math.max(0, state.indexOfSectionY(bandMin >> 4));
        int hiIndex = Math.min(state.sectionCount() - 1, state.indexOfSectionY((bandMax - 1) >> 4));

        LevelChunkSection[] sections = ((ICubicColumn) chunk).bcc$rawSections();
        // Off the server there is no cubic level, so isComing is false and RETRY cannot be
        // returned.
        CubicServerLevel cubic = level instanceof ServerLevel server
                ? ((ICubicServerLevel) server).bcc$cubic() : null;
        int cubeX = chunk.getPos().x;
        int cubeZ = chunk.getPos().z;

        // Scan downward for the topmost run of full sections that contains blocks
        int lowest = -1;
        int highest = -1;
        boolean sawFull = false;
        // The index only moves down: a non-full index is skipped, and the inner loop consumes a
        // whole full run, leaving i on the first index below it.
        for (int i = hiIndex; i >= loIndex; ) {
            if (!isFull(state, i)) {
                // A pending gap anywhere below an already seen full run may extend that run once
                // loaded, so the caller must retry later.
                if (sawFull && isComing(cubic, cubeX, state.sectionYOfIndex(i), cubeZ)) {
                    return RETRY;
                }
                i--;
                continue;
            }
            int top = i;
            boolean anyBlocks = false;
            for (; i >= loIndex && isFull(state, i); i--) {
                anyBlocks |= !sections[i].hasOnlyAir();
            }
            sawFull = true;
            // The section directly under this run is not full; if it is still coming, the run's
            // true bottom is not yet known.
            if (i >= loIndex && isComing(cubic, cubeX, state.sectionYOfIndex(i), cubeZ)) {
                return RETRY;
            }
            // A run of only air sections is not accepted, and the scan keeps looking lower in the
            // band.
            if (anyBlocks) {
                highest = top;
                lowest = i + 1;
                break;
            }
        }
        // AIR_ONLY means full sections were found but all were empty; NOTHING_IN_BAND means none
        // were full.
        if (highest < 0) {
            return sawFull ? AIR : NOTHING;
        }

        // When the run stops below the band top, anything solid directly above it would be cut off
        // by the copy.
        if (highest < hiIndex) {
            // A materialized section above is checked as a whole; otherwise the run's own top
            // layer (y 15) is checked.
            boolean above = state.isMaterialized(highest + 1);
            boolean occluding = above ? !sections[highest + 1].hasOnlyAir()
                    : hasBlocksInLayer(sections[highest], 15);
            if (occluding) {
                return CUT;
            }
            // World Y just above the run; for example, a top section Y of 3 gives (3 + 1) << 4 =
            // 64.
            int copyTop = ((state.sectionYOfIndex(highest) + 1) << 4);
            if (occludedAbove(state, copyTop, bandMax)) {
                return CUT;
            }
        }

        // Sections below the copied run are padded with the run's floor blocks
        LevelChunkSection fill = null;
        // Padding is only needed when the run starts above the band's lowest section.
        if (lowest > loIndex) {
            GeneratorBands.Band terrain = terrainBand(level);
            int copyBottomY = state.sectionYOfIndex(lowest) << 4;
            // A run whose bottom lies outside the generator's terrain band cannot be padded,
            // because its bottom layer is not known to be ground.
            if (terrain != null && (copyBottomY < terrain.minY() || copyBottomY >= terrain.maxYExclusive())) {
                return CUT;
            }
            // Null means some x,z has a non-terrain bottom block with no terrain above it in the
            // run, so padding would show an open floor.
            BlockState[] floor = floorOf(sections, lowest, highest);
            if (floor == null) {
                return CUT;
            }
            fill = fillSection(floor, sections[lowest].getBiomes());
        }

        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        ProtoChunk copy = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY,
                CubicHeightAccessor.of(level, true), biomes, null);
        copy.setPersistedStatus(ChunkStatus.FULL);
        ICubicColumn target = (ICubicColumn) copy;
        CubicColumnState copyState = target.bcc$state();
        // If the fresh ProtoChunk has no cubic state, nothing can be installed.
        if (copyState == null) {
            return NOTHING;
        }
        for (int s = lowest; s <= highest; s++) {
            // Air sections in the run are skipped and keep whatever the new ProtoChunk started
            // with.
            if (!sections[s].hasOnlyAir()) {
                target.bcc$installSection(s, copySection(sections[s], biomes));
                copyState.setStatus(s, CubeStatus.FULL);
            }
        }
        if (fill != null) {
            // The single fill section instance is installed at every index from the band bottom up
            // to the run.
            for (int s = loIndex; s < lowest; s++) {
                target.bcc$installSection(s, fill);
                copyState.setStatus(s, CubeStatus.FULL);
            }
        }
        return new Result(Verdict.OK, copy);
    }

    @Nullable
    private static GeneratorBands.Band terrainBand(Level level) {
        if (level instanceof ServerLevel server
                && server.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator gen) {
            return GeneratorBands.forSettings(gen.generatorSettings());
        }
        return null;
    }

    private static boolean isFull(CubicColumnState state, int index) {
        // Full means stored and at least DECORATED; lower statuses count as gaps in the scan.
        return state.isMaterialized(index) && state.status(index).isOrAfter(CubeStatus.DECORATED);
    }

    private static boolean isComing(@Nullable CubicServerLevel cubic, int cubeX, int cubeY, int cubeZ) {
        return cubic != null && cubic.isComing(CubePos.asLong(cubeX, cubeY, cubeZ));
    }

    private static boolean hasBlocksInLayer(LevelChunkSection section, int y) {
        if (section.hasOnlyAir()) {
            return false;
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (!section.getBlockState(x, y, z).isAir()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any x,z has an occlusion height in the range fromY < height <= bandMaxExclusive,
     * meaning a solid block sits above the copy but inside the band. Integer.MIN_VALUE marks an
     * x,z with no height and is skipped.
     */
    private static boolean occludedAbove(CubicColumnState state, int fromY, int bandMaxExclusive) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int height = state.occlusionHeight(x, z);
                if (height != Integer.MIN_VALUE && height > fromY && (height - 1) < bandMaxExclusive) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private static BlockState[] floorOf(LevelChunkSection[] sections, int lowest, int highest) {
        // One entry per x,z at index x + 16 * z; for example, x 3 and z 2 map to 35. Entries for
        // roofed non-terrain columns stay null.
        BlockState[] floor = new BlockState[256];
        LevelChunkSection bottom = sections[lowest];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                BlockState state = bottom.getBlockState(x, 0, z);
                if (isTerrain(state)) {
                    floor[x + 16 * z] = state;
                } else if (!roofed(sections, lowest, highest, x, z)) {
                    return null;
                }
            }
        }
        return floor;
    }

    private static boolean isTerrain(BlockState state) {
        // Terrain means a block that can occlude and holds no fluid, so water and leaves-like
        // states do not count.
        return state.canOcclude() && state.getFluidState().isEmpty();
    }

    private static boolean roofed(LevelChunkSection[] sections, int lowest, int highest, int x, int z) {
        for (int s = lowest; s <= highest; s++) {
            LevelChunkSection section = sections[s];
            if (section.hasOnlyAir()) {
                continue;
            }
            // The lowest section starts at y 1 because y 0 is the floor block already rejected by
            // floorOf.
            for (int y = (s == lowest ? 1 : 0); y < 16; y++) {
                if (isTerrain(section.getBlockState(x, y, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extends each x,z's floor block through all 16 layers, and null entries stay air, giving a
     * solid section that reuses the run's bottom biomes.
     */
    private static LevelChunkSection fillSection(BlockState[] floor, PalettedContainerRO<Holder<Biome>> biomes) {
        LevelChunkSection section = new LevelChunkSection(new PalettedContainer<>(
                Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                PalettedContainer.Strategy.SECTION_STATES), biomes);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                BlockState state = floor[x + 16 * z];
                if (state ==
                        null) {
                    continue;
                }
                for (int y = 0; y < 16; y++) {
                    section.setBlockState(x, y, z, state, false);
                }
            }
        }
        section.recalcBlockCounts();
        return section;
    }

    private static LevelChunkSection copySection(LevelChunkSection source, Registry<Biome> biomes) {
        // Sized from the source's serialized size; writing and then reading through the biome
        // registry yields a new section, and the finally block frees the buffer even if reading
        // throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(source.getSerializedSize()));
        try {
            source.write(buf);
            LevelChunkSection copy = new LevelChunkSection(biomes);
            copy.read(buf);
            return copy;
        } finally {
            buf.release();
        }
    }
}
