/*
 * Presents a stacked dimension as one biome source. Quart heights inside a band of the generation
 * stack are answered by that band's generator's biome source, shifted to band-local height and
 * sampled with the band's climate sampler; every other height is answered by the base source. The
 * possible-biome set is the union of all these sources. Closest-biome searches run the base
 * source's search, then a ring search per band, and keep the nearest hit; horizontal searches use
 * the base alone.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import dev.galvimex.bettercubicchunks.api.stack.GenerationStack;
import dev.galvimex.bettercubicchunks.api.stack.StackedBand;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jetbrains.annotations.Nullable;

/**
 * The biome source of a stacked dimension. Heights inside a band answer from that band's own
 * generator at band-local height; all other heights answer from the base source.
 */
public final class StackedBiomeSource extends BiomeSource {
    private final BiomeSource base;
    private final GenerationStack stack;

    public StackedBiomeSource(BiomeSource base, GenerationStack stack) {
        this.base = base;
        this.stack = stack;
    }

    public BiomeSource base() {
        return this.base;
    }

    public GenerationStack stack() {
        return this.stack;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        // The codec carries no fields, and decoding it yields this same instance.
        return MapCodec.unit(() -> this);
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        Stream<Holder<Biome>> all = this.base.possibleBiomes().stream();
        for (StackedBand band : this.stack.bands()) {
            all = Stream.concat(all, band.generator().getBiomeSource().possibleBiomes().stream());
        }
        // distinct() drops biomes that the base and the bands, or several bands, have in common.
        return all.distinct();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // y is a quart coordinate, and toBlock turns it into the block height the stack uses to
        // pick a band. The band's offset is then removed again in quarts: with an offset of 256
        // blocks, quart 70 becomes band quart 6.
        StackedBand band = this.stack.bandAtBlockY(QuartPos.toBlock(y));
        if (band == null) {
            return this.base.getNoiseBiome(x, y, z, sampler);
        }
        // Band-local quart height, sampled with the band's own climate sampler.
        return band.generator().getBiomeSource().getNoiseBiome(x, y - QuartPos.fromBlock(band.offsetY()), z, band.sampler());
    }

    /**
     * Horizontal searches only consult the base source.
     */
    @Nullable
    @Override
    public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius, int increment, Predicate<Holder<Biome>> predicate, RandomSource random, boolean findClosest, Climate.Sampler sampler) {
        return this.base.findBiomeHorizontal(x, y, z, radius, increment, predicate, random, findClosest, sampler);
    }

    /**
     * Searches the base source, then every band whose source can hold a matching biome, and keeps
     * the result nearest to {@code pos}.
     */
    @Nullable
    @Override
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(BlockPos pos, int radius, int horizontalStep, int verticalStep, Predicate<Holder<Biome>> predicate, Climate.Sampler sampler, LevelReader level) {
        Pair<BlockPos, Holder<Biome>> best = this.base.findClosestBiome3d(pos, radius, horizontalStep, verticalStep, predicate, sampler, level);
        for (StackedBand band : this.stack.bands()) {
            // A band whose source cannot produce any matching biome is skipped without sampling.
            if (band.generator().getBiomeSource().possibleBiomes().stream().noneMatch(predicate)) {
                continue;
            }
            Pair<BlockPos, Holder<Biome>> found = searchBand(band, pos, radius, horizontalStep, verticalStep, predicate);
            // Only a strictly nearer hit replaces the current best, so on a tie the base result or
            // an earlier band wins.
            if (found != null && (best == null || found.getFirst().distSqr(pos) < best.getFirst().distSqr(pos))) {
                best = found;
            }
        }
        return best;
    }

    /**
     * A ring search inside one band: rings of quart columns out to the radius, each column scanned
     * outward from {@code pos.getY()} clamped to the band's interior. It stops at the first ring with
     * a match and returns the nearest match found in that ring.
     */
    @Nullable
    private static Pair<BlockPos, Holder<Biome>> searchBand(
            StackedBand band,
            BlockPos pos,
            int radius,
            int horizontalStep,
            int verticalStep,
            Predicate<Holder<Biome>> predicate
    ) {
        BiomeSource source = band.generator().getBiomeSource();
        Climate.Sampler sampler = band.sampler();
        // The vertical scan is limited to one block above the band's minY through two below its
        // maxY, and origin is the query height clamped into that range.
        int lo = band.minY() + 1;
        int hi = band.maxY() - 2;
        int origin = Mth.clamp(pos.getY(), lo, hi);
        int step = Math.max(verticalStep, 1);
        int cx = QuartPos.fromBlock(pos.getX());
        int cz = QuartPos.fromBlock(pos.getZ());
        // Radius and horizontal step are converted to quarts, and the stride is kept at least 1 so
        // the loops advance when horizontalStep is under 4. For example, radius 64 with step 8
        // gives rings 0, 2, 4 … 16.
        int reach = QuartPos.fromBlock(radius);
        int stride = Math.max(1, QuartPos.fromBlock(horizontalStep));
        Pair<BlockPos, Holder<Biome>> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int ring = 0; ring <= reach; ring += stride) {
            for (int dz = -ring; dz <= ring; dz += stride) {
                boolean edge = Math.abs(dz) == ring;
                for (int dx = -ring; dx <= ring; dx += stride) {
                    // Only the perimeter of each square ring is visited: a cell is kept when it
                    // lies on the first or last row or column. Ring 0 is the single centre column.
                    if (!edge && Math.abs(dx) != ring) {
                        continue;
                    }
                    int blockX = QuartPos.toBlock(cx + dx);
                    int blockZ = QuartPos.toBlock(cz + dz);
                    // outFromOrigin yields heights spreading out from origin within lo..hi at the
                    // given step, and the column keeps the first match in that order. Each block
                    // height is mapped into the band with toBandY before conversion to quarts.
                    for (int y : Mth.outFromOrigin(origin, lo, hi, step).toArray()) {
                        Holder<Biome> biome = source.getNoiseBiome(cx + dx, QuartPos.fromBlock(band.toBandY(y)), cz + dz, sampler);
                        if (predicate.test(biome)) {
                            BlockPos at = new BlockPos(blockX, y, blockZ);
                            double distance = at.distSqr(pos);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = Pair.of(at, biome);
                            }
                            break;
                        }
                    }
                }
            }
            // The search stops after the first ring that yields any match.
            if (best != null) {
                return best;
            }
        }
        return null;
    }
}
