package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.PreliminarySurface;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {
    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    private final CubeGenerator generator;
    private final Registry<Biome> biomes;
    private final int cellHeight;
    private final int levelMin;
    private final int levelMax;
    private final int terrainMin;
    private final int terrainMax;
    private final @Nullable RandomState randomState;
    private final @Nullable PreliminarySurface surfaceSearch;

    /** The final density function, or {@code null} when it is not available. */
    private final @Nullable DensityFunction finalDensity;

    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();

    /** Surface block learned or guessed per biome */
    private final Map<Holder<Biome>, BlockState> surfaceBlockByBiome = new ConcurrentHashMap<>();

    /** Biomes whose surface block is a guess rather than learned */
    private final Set<Holder<Biome>> guessedSurfaceBlocks = ConcurrentHashMap.newKeySet();

    /** Floor block learned per biome for columns under water */
    private final Map<Holder<Biome>, BlockState> floorBlockByBiome = new ConcurrentHashMap<>();

    /** Surface candidates seen so far, the most common one becomes that biomes block */
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> surfaceVotes = new HashMap<>();
    /**
     * Both vote maps are plain HashMaps, so every read and write of either one happens while
     * holding the surfaceVotes lock.
     */
    private final Map<Holder<Biome>, Object2IntOpenHashMap<BlockState>> floorVotes = new HashMap<>();

    /** Enough samples decide a biomes block for good, which stops further voting */
    private static final int SETTLE_VOTES = 48;
    /**
     * Sentinel key in a vote map, never a surface choice; a count above zero for it means voting
     * for that biome has ended.
     */
    private static final BlockState SETTLED = Blocks.STRUCTURE_VOID.defaultBlockState();

    /** Whether voting for a biome has ended */
    private boolean isSettled(Holder<Biome> biome, boolean underWater) {
        // The surfaceVotes lock also guards floorVotes.
        synchronized (surfaceVotes) {
            Object2IntOpenHashMap<BlockState> votes = (underWater ? floorVotes : surfaceVotes).get(biome);
            return votes != null && votes.getInt(SETTLED) > 0;
        }
    }

    private void voteSurfaceBlock(Holder<Biome> biome, BlockState state, boolean underWater) {
        synchronized (surfaceVotes) {
            Object2IntOpenHashMap<BlockState> votes =
                (underWater ? floorVotes : surfaceVotes).computeIfAbsent(biome, b -> new Object2IntOpenHashMap<>());
            if (votes.getInt(SETTLED) > 0) {
                return; // The biomes block has been decided, nothing left to vote for
            }
            votes.addTo(state, 1);

            // The block voted for has just been counted, so the loop always finds a winner with at
            // least one vote. On a tie, the entry met first in iteration order wins.
            BlockState best = state;
            int bestVotes = 0;
            // The total never includes SETTLED, because a settled map returns before this point.
            int total = 0;
            for (Object2IntMap.Entry<BlockState> entry : votes.object2IntEntrySet()) {
                total += entry.getIntValue();
                if (entry.getIntValue() > bestVotes) {
                    best = entry.getKey();
                    bestVotes = entry.getIntValue();
                }
            }
            if (underWater) {
                this.floorBlockByBiome.put(biome, best);
            } else {
                this.surfaceBlockByBiome.put(biome, best);
                // A real vote now replaces any fallback that surfaceBlock stored for this biome.
                this.guessedSurfaceBlocks.remove(biome);
            }

            // For example, the 48th sample for a biome settles it. The winner stored just above
            // stays fixed from then on.
            if (total >= SETTLE_VOTES) {
                votes.put(SETTLED, 1); // Decided once, later samples stop moving the block
                if (BccConfig.get().debugLogging()) {
                    BetterCubicChunks.LOGGER.info("DH LOD {} of {}: {} ({} of {} samples)",
                        underWater ? "floor" : "surface",
                        biome.unwrapKey().map(k -> k.location().toString()).orElse("?"),
                        best, bestVotes, total);
                }
            }
        }
    }

    private BlockState underwaterBlock(Holder<Biome> biome) {
        BlockState known = this.floorBlockByBiome.get(biome);
        // A learned floor counts only if it is sand, gravel or clay; anything else falls back to
        // gravel.
        return known != null
            && (known.is(Blocks.SAND) || known.is(Blocks.GRAVEL) || known.is(Blocks.CLAY))
            ? known : Blocks.GRAVEL.defaultBlockState();
    }

    private BlockState surfaceBlock(Holder<Biome> biome, int blockX, int blockZ, BlockState fallback) {
        BlockState known = this.surfaceBlockByBiome.get(biome);
        if (known != null) {
            return known;
        }
        // Not known yet, learn it from the chunk at this position
        this.learnFromChunk(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        known = this.surfaceBlockByBiome.get(biome);
        if (known == null) {
            known = fallback;
            this.guessedSurfaceBlocks.add(biome); // Replaced once a vote comes in for this biome
            // The fallback is cached so later calls for this biome do not generate the chunk
            // again.
            this.surfaceBlockByBiome.put(biome, known);
        }
        return known;
    }

    /** Generates the terrain of this column around its surface to learn which blocks its surfaces use */
    private void learnFromChunk(int chunkX, int chunkZ) {
        try {
            ProtoChunk column = new ProtoChunk(
                new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, this.level, this.biomes, null);
            int[] prelim = this.prelimRange(column);
            if (prelim == null) {
                return;
            }
            // The window runs from 16 blocks below the preliminary range to 16 above it, converted
            // to cubes and capped at 9 cubes. For example, with a range of [60, 70], terrainMin
            // -64 and terrainMax 320, cubes 2 to 5 are used.
            int minCube = Math.max(this.terrainMin, prelim[0] - 16) >> 4;
            int maxCube = Math.min(minCube + 8, Math.min(this.terrainMax - 1, prelim[1] + 16) >> 4);
            CubeGenWindow window = new CubeGenWindow(minCube, maxCube).clampTo(this.level);

            // NOISE has to run before TERRAIN, because the surface stage reads the noise blocks.
            this.runStage(column, CubeGenerator.Stage.NOISE, window);
            this.runStage(column, CubeGenerator.Stage.TERRAIN, window);
            this.learnSurfaceBlocks(column, window, prelim, 2);
        } catch (Exception e) {
            BetterCubicChunks.LOGGER.debug("Learning surface blocks at chunk [{}, {}] failed", chunkX, chunkZ, e);
        }
    }

    private Holder<Biome> biomeAt(int blockX, int blockY, int blockZ) {
        // Without a RandomState, biomes come from the level's own uncached noise lookup.
        if (this.randomState == null) {
            return this.level.getUncachedNoiseBiome(
                QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ));
        }
        return this.generator.generator().getBiomeSource().getNoiseBiome(
            QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ),
            ColumnClimate.sampler(this.randomState));
    }

    private int clampY(int y) {
        return Math.max(this.levelMin, Math.min(this.levelMax - 1, y));
    }

    /**
     * The surface height of the column at the given detail, or {@link Integer#MIN_VALUE} when no
     * preliminary surface is found. The preliminary surface height is stored in {@code prelimOut[0]}.
     */
    private int surfaceAt(int blockX, int blockZ, byte detailLevel, int prelimHint, int[] prelimOut) {
        int min = this.terrainMin, max = this.terrainMax;
        int prelim = this.preliminarySurface(blockX, blockZ, min, max, prelimHint);
        prelimOut[0] = prelim;
        if (prelim == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // At detail 4 and coarser, or when no density function is available, the preliminary
        // height is returned unrefined.
        if (prelim >= max || detailLevel >= 4 || this.finalDensity == null) {
            return prelim;
        }
        // The step is never finer than a noise cell. For example, at detail 3 with a cellHeight of
        // 8 the step is 8.
        final int step = Math.max(this.cellHeight, 1 << detailLevel);
        final int top = Math.min(max - 1, prelim + 256);
        final int bottom = Math.max(min, prelim - 192);

        // Coarse top-down walk in big strides
        final int coarse = Math.max(step, 32);
        int solid = Integer.MIN_VALUE;
        // When the very first sample at top is solid, prevAir stays at top + 1, so the fine walk
        // starts at top + 1 - step.
        int prevAir = top + 1;
        for (int y = top; y >= bottom; y -= coarse) {
            if (this.isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        if (solid == Integer.MIN_VALUE) {
            // Nothing solid was found within 192 blocks below the preliminary height.
            return Math.max(min, bottom); // Column reads as all air at this coarse level
        }
        // Finer walk down from the last air sample; coarser details stop here,
        // the finest ones go on to the exact surface block
        for (int y = prevAir - step; y > solid; y -= step) {
            if (this.isSolid(blockX, y, blockZ)) {
                solid = y;
                break;
            }
            prevAir = y;
        }
        // At details 2 and 3 the height is accurate only to within one step.
        if (detailLevel >= 2) {
            return solid + 1;
        }
        // Binary search between the solid sample and the air sample above it
        int lo = solid, hi = prevAir;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (this.isSolid(blockX, mid, blockZ)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo + 1;
    }

    private boolean isSolid(int x, int y, int z) {
        // Positive density means solid. This is only reached from surfaceAt after finalDensity has
        // been checked for null.
        return this.finalDensity.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    private int preliminarySurface(int blockX, int blockZ, int min, int max, int hint) {
        return this.surfaceSearch == null
            ? Integer.MIN_VALUE : this.surfaceSearch.find(blockX, blockZ, min, max, hint);
    }

    /** Bilinear interpolation of a 2-block-spaced height grid; with any corner missing, the first corner is used */
    private static int interpolate(int[] heights, int width, int x, int z) {
        // Heights are sampled only at even indexes in a width-by-width array. For example, with x
        // = 5 and width 9, x0 = 4, x1 = 6 and fx = 0.5. With an even width, the last column has x1
        // equal to x0, so fx is 0.
        int x0 = x & ~1, z0 = z & ~1;
        int x1 = Math.min(x0 + 2, (width - 1) & ~1);
        int z1 = Math.min(z0 + 2, (width - 1) & ~1);
        int h00 = heights[x0 + width * z0];
        int h10 = heights[x1 + width * z0];
        int h01 = heights[x0 + width * z1];
        int h11 = heights[x1 + width * z1];
        if (h00 == Integer.MIN_VALUE || h10 == Integer.MIN_VALUE
            || h01 == Integer.MIN_VALUE || h11 == Integer.MIN_VALUE) {
            // h00 may itself be Integer.MIN_VALUE, and that value is passed on to the caller.
            return h00; // Can't blend across a missing corner
        }
        double fx = x1 == x0 ? 0.0 : (double) (x - x0) / (x1 - x0);
        double fz = z1 == z0 ? 0.0 : (double) (z - z0) / (z1 - z0);
        double top = h00 + (h10 - h00) * fx;
        double bottom = h01 + (h11 - h01) * fx;
        return (int) Math.round(top + (bottom - top) * fz);
    }

    private DhApiTerrainDataPoint point(BlockState state, Holder<Biome> biome,
                                         int sky, int blockLight, int bottom, int top) {
        return DhApiTerrainDataPoint.create(
            (byte) 0, blockLight, sky, bottom, top, this.blockWrapper(state), this.biomeWrapper(biome));
    }

    /**
     * A point whose block is drawn in the given colour; a negative tint draws the plain block.
     */
    private DhApiTerrainDataPoint point(BlockState state, int tint, Holder<Biome> biome,
                                         int sky, int blockLight, int bottom, int top) {
        return DhApiTerrainDataPoint.create(
            (byte) 0, blockLight, sky, bottom, top, this.blockWrapper(state, tint), this.biomeWrapper(biome));
    }

    private IDhApiBlockStateWrapper blockWrapper(BlockState state) {
        return this.blockWrappers.computeIfAbsent(state,
            s -> DhApi.Delayed.wrapperFactory.getBlockStateWrapper(new Object[]{s}, this.levelWrapper));
    }

    /**
     * A block together with the colour it is drawn in. Builds of Distant Horizons that cannot
     * tint blocks get the plain block instead.
     */
    private record TintedState(BlockState state, int tint) {}
    private final Map<TintedState, IDhApiBlockStateWrapper> tintedWrappers = new ConcurrentHashMap<>();
    /**
     * Static, so one LinkageError turns tinting off for every generator instance.
     */
    private static volatile boolean tintsSupported = true;

    private IDhApiBlockStateWrapper blockWrapper(BlockState state, int tint) {
        // The negative check runs before masking, so any tint with the top bit set draws the plain
        // block.
        if (tint < 0 || !tintsSupported) {
            return this.blockWrapper(state);
        }
        // The mask keeps only the 24 RGB bits, so tints that differ only in their top byte share
        // one wrapper.
        return this.tintedWrappers.computeIfAbsent(new TintedState(state, tint & 0xFFFFFF), key -> {
            IDhApiBlockStateWrapper plain = this.blockWrapper(key.state());
            try {
                return DhApiCubic.tintBlockState(plain, key.tint());
            } catch (LinkageError e) {
                tintsSupported = false;
                BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does "
                    + "not draw blocks in a given colour; mixed surfaces show as one of "
                    + "their blocks in the distance");
                return plain;
            }
        });
    }

    private IDhApiBiomeWrapper biomeWrapper(Holder<Biome> biome) {
        return this.biomeWrappers.computeIfAbsent(biome,
            b -> DhApi.Delayed.wrapperFactory.getBiomeWrapper(new Object[]{b}, this.levelWrapper));
    }
}
