/*
 * Picks one of several biome sources by block Y: each query goes to the first listed layer whose
 * range contains that Y, or else to the nearest layer, so no position goes without a biome. The
 * codec stores only the layer list, and the possible biomes are the union of every layer's. The
 * closest-biome search keeps a horizontal spiral like vanilla's, but in each column it samples
 * only Ys inside layers that can produce a target biome.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;

import org.jetbrains.annotations.Nullable;

/**
 * Routes each biome query to a different {@link BiomeSource} depending on the block Y: the layer that contains
 * it, or else the nearest layer.
 */
public final class LayeredBiomeSource extends BiomeSource {
    /**
     * {@code min_y} is inclusive, {@code max_y} is exclusive.
     */
    public record Layer(int minY, int maxY, BiomeSource source) {
        /**
         * Each layer nests a full biome source codec, so any kind of source can fill a layer.
         */
        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("min_y").forGetter(Layer::minY),
                Codec.INT.fieldOf("max_y").forGetter(Layer::maxY),
                BiomeSource.CODEC.fieldOf("biome_source").forGetter(Layer::source)
        ).apply(instance, Layer::new));

        boolean contains(int blockY) {
            return blockY >= minY && blockY < maxY;
        }
    }

    public static final MapCodec<LayeredBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Layer.CODEC.listOf().fieldOf("layers").forGetter(source -> source.layers)
    ).apply(instance, LayeredBiomeSource::new));

    /** Vanilla's column height; layers taller than this are searched with a proportionally larger vertical step. */
    private static final int VANILLA_HEIGHT = 384;

    private final List<Layer> layers;

    public LayeredBiomeSource(List<Layer> layers) {
        // layerFor starts from layers.get(0) and so needs at least one layer; List.copyOf also
        // rejects null layers and leaves the stored list unmodifiable.
        if (layers.isEmpty()) {
            throw new IllegalArgumentException("A layered biome source needs at least one layer");
        }
        this.layers = List.copyOf(layers);
    }

    public List<Layer> layers() {
        return layers;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return layers.stream().flatMap(layer -> layer.source().possibleBiomes().stream());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // y arrives in quart units and is turned into a block Y only to pick the layer; the chosen
        // source still gets the original quart coordinates.
        Layer layer = layerFor(QuartPos.toBlock(y));
        return layer.source().getNoiseBiome(x, y, z, sampler);
    }

    /**
     * Walks outward from the queried position like vanilla's search, sampling only the Y values of layers whose
     * source can produce a matching biome.
     */
    @Override
    @Nullable
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(
            BlockPos origin,
            int horizontalRadius,
            int horizontalStep,
            int verticalStep,
            Predicate<Holder<Biome>> predicate,
            Climate.Sampler sampler,
            LevelReader levelReader
    ) {
        // The biomes the predicate accepts among all layers' possible biomes; if there are none,
        // the search ends before any sampling.
        Set<Holder<Biome>> targets = this.possibleBiomes().stream().filter(predicate).collect(Collectors.toUnmodifiableSet());
        if (targets.isEmpty()) return null;

        IntList searchedYs = new IntArrayList();
        for (Layer layer : layers) {
            boolean layerCanAnswer = layer.source().possibleBiomes().stream().anyMatch(targets::contains);
            if (!layerCanAnswer) continue;
            // Only the part of the layer inside the build height is searched.
            int minY = Math.max(layer.minY(), levelReader.getMinBuildHeight() + 1);
            int maxY = Math.min(layer.maxY() - 1, levelReader.getMaxBuildHeight());
            // A layer that lies wholly outside the build height contributes no Ys.
            if (minY > maxY) continue;
            int centerY = Mth.clamp(origin.getY(), minY, maxY);
            if (layer.source() instanceof FixedBiomeSource) {
                // One biome, whatever the Y - walking outward would only repeat the answer.
                searchedYs.add(centerY);
            } else {
                // The step grows with layer height relative to 384 but never drops below the
                // caller's: a 1536-block layer with step 64 uses 64 * 1536 / 384 = 256, while a
                // 100-block layer keeps 64. The long product keeps the multiplication from
                // overflowing int for very tall layers.
                int clampedStep = Math.max(verticalStep, (int) ((long) verticalStep * (maxY - minY + 1) / VANILLA_HEIGHT));
                // Ys run outward from the clamped origin Y, and layers append in list order, so
                // each column is sampled layer by layer.
                Mth.outFromOrigin(centerY, minY, maxY, clampedStep).forEach(searchedYs::add);
            }
        }
        if (searchedYs.isEmpty()) return null;

        int[] ys = searchedYs.toIntArray();
        // Number of spiral rings: radius 6400 with step 32 gives 200.
        int horizontalSteps = Math.floorDiv(horizontalRadius, horizontalStep);

        // Columns are visited ring by ring from the origin, every collected Y is tried in each,
        // and the first hit is returned, so horizontal nearness outranks vertical nearness.
        for (BlockPos.MutableBlockPos offset : BlockPos.spiralAround(BlockPos.ZERO, horizontalSteps, Direction.EAST, Direction.SOUTH)) {
            int x = origin.getX() + offset.getX() * horizontalStep;
            int z = origin.getZ() + offset.getZ() * horizontalStep;
            int quartX = QuartPos.fromBlock(x);
            int quartZ = QuartPos.fromBlock(z);
            for (int y : ys) {
                // Goes through getNoiseBiome, so the layer is chosen again from y.
                Holder<Biome> biome = this.getNoiseBiome(quartX, QuartPos.fromBlock(y), quartZ, sampler);
                if (targets.contains(biome)) {
                    return Pair.of(new BlockPos(x, y, z), biome);
                }
            }
        }
        return null;
    }

    /**
     * The layer that contains this Y, or - outside all of them - the nearest one. Positions are never refused.
     */
    public Layer layerFor(int blockY) {
        // Starting from the first layer means the result is never null; on a tie the earlier layer
        // stays, since only a strictly smaller distance replaces it.
        Layer nearest = layers.get(0);
        int nearestDistance = Integer.MAX_VALUE;
        for (Layer layer : layers) {
            if (layer.contains(blockY)) return layer;
            // Distance to the layer's nearest block inside it: for layers [0, 100) and [200, 300),
            // Y 150 is 51 from the first (top block 99) and 50 from the second, so the second
            // wins.
            int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY() + 1;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = layer;
            }
        }
        return nearest;
    }
}
