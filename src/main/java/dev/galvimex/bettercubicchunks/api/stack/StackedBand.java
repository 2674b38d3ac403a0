package dev.galvimex.bettercubicchunks.api.stack;

import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;
import dev.galvimex.bettercubicchunks.worldgen.FastSpline;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * One generation band of a stacked world: the generator that produces the terrain of its Y range, placed at an
 * offset in world Y.
 */
public final class StackedBand {

    private final ResourceLocation id;
    private final int offsetY;
    private final LevelHeightAccessor bandHeight;
    private final Holder<DimensionType> dimensionType;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final int claimedHeight;
    /**
     * Lazily created column sampler, see {@link #columnSampler()}.
     */
    private volatile Climate.Sampler columnSampler;

    /**
     * Creates a band that claims its dimension's whole height.
     *
     * @param worldYOfZero the world-block Y at the band's own Y 0; a multiple of 16
     * @param dimensionType the band's dimension type
     * @param generator the band generator
     * @param randomState the band generator's random state
     * @param structureState the band generator's structure state
     */
    public StackedBand(ResourceLocation id, int worldYOfZero, Holder<DimensionType> dimensionType,
                       ChunkGenerator generator, RandomState randomState,
                       ChunkGeneratorStructureState structureState) {
        // The claimed height defaults to the dimension's full height.
        this(id, worldYOfZero, dimensionType, generator, randomState, structureState,
            dimensionType.value().height());
    }

    /**
     * @param claimedHeight the height the band claims: a multiple of 16, at least 16, no larger than the dimension's
     *                      height
     */
    public StackedBand(ResourceLocation id, int worldYOfZero, Holder<DimensionType> dimensionType,
                       ChunkGenerator generator, RandomState randomState,
                       ChunkGeneratorStructureState structureState, int claimedHeight) {
        // &15 tests for a multiple of 16. For example, 384 passes, while 100 and 0 are rejected.
        if ((claimedHeight & 15) != 0 || claimedHeight < 16 || claimedHeight > dimensionType.value().height()) {
            throw new IllegalArgumentException(
                "A stacked band claims whole cubes of its dimension (16.."
                    + dimensionType.value().height() + " blocks, a multiple of 16): " + claimedHeight);
        }
        this.claimedHeight = claimedHeight;
        // Negative offsets are allowed; -64 & 15 is 0, so -64 passes, while -8 is rejected.
        if ((worldYOfZero & 15) != 0) {
            throw new IllegalArgumentException(
                "A stacked band must start on a cube boundary (a multiple of 16): " + worldYOfZero);
        }
        this.id = id;
        this.offsetY = worldYOfZero;
        this.dimensionType = dimensionType;
        DimensionType type = dimensionType.value();
        // bandHeight spans the dimension's full height. The claimed height only lowers maxY and
        // leaves bandHeight unchanged.
        this.bandHeight = LevelHeightAccessor.create(type.minY(), type.height());
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
    }

    public ResourceLocation id() {
        return id;
    }

    /** The world-block Y at the band's own Y 0. */
    public int offsetY() {
        return offsetY;
    }

    /** The world section Y at the band's own section Y 0. */
    public int offsetSections() {
        // This is exact because offsetY is a multiple of 16; for example, 320 gives section 20.
        return SectionPos.blockToSectionCoord(offsetY);
    }

    /** The band's own height, in its own coordinates. */
    public LevelHeightAccessor bandHeight() {
        return bandHeight;
    }

    public Holder<DimensionType> dimensionType() {
        return dimensionType;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** The band generator's structure state. */
    public ChunkGeneratorStructureState structureState() {
        return structureState;
    }

    /**
     * The band's climate sampler from its random state.
     */
    public Climate.Sampler sampler() {
        return randomState.sampler();
    }

    /**
     * The band's column climate sampler, created once per band after installing the fast splines on its random
     * state.
     */
    public Climate.Sampler columnSampler() {
        // Double-checked locking. The splines are installed before the sampler is built, and both
        // run at most once per band.
        Climate.Sampler cached = columnSampler;
        if (cached == null) {
            synchronized (this) {
                cached = columnSampler;
                if (cached == null) {
                    FastSpline.install(randomState);
                    cached = ColumnClimate.sampler(randomState);
                    columnSampler = cached;
                }
            }
        }
        return cached;
    }

    /** The world-block Y of the band's bottom. */
    public int minY() {
        // Example: a dimension with minY -64 placed at offset 320 starts at world Y 256.
        return offsetY + bandHeight.getMinBuildHeight();
    }

    /**
     * The world-block Y the band reaches: its bottom plus the claimed height. Exclusive: {@code maxY - 1} is the
     * highest block of the band.
     */
    public int maxY() {
        // Continuing the example, a claimed height of 384 gives maxY 640, so the highest block is
        // 639.
        return minY() + claimedHeight;
    }

    /** The height the band claims, in blocks. */
    public int claimedHeight() {
        return claimedHeight;
    }

    public int minSectionY() {
        return SectionPos.blockToSectionCoord(minY());
    }

    /** The world section Y of the band's highest section. */
    public int maxSectionY() {
        // One is subtracted because maxY is exclusive; 640 - 1 = 639 gives section 39.
        return SectionPos.blockToSectionCoord(maxY() - 1);
    }

    /** Whether the band contains this world block Y. */
    public boolean containsWorldY(int y) {
        return y >= minY() && y < maxY();
    }

    /** Whether the band contains this world section Y. */
    public boolean containsWorldSection(int worldSectionY) {
        // Both ends are inclusive here, because maxSectionY already points at the highest section
        // rather than one past it.
        return worldSectionY >= minSectionY() && worldSectionY <= maxSectionY();
    }

    /**
     * This converts with no range check; the result may lie outside the band.
     */
    public int toWorldY(int bandBlockY) {
        return bandBlockY + offsetY;
    }

    /**
     * This is the inverse of toWorldY, and it also performs no range check.
     */
    public int toBandY(int worldBlockY) {
        return worldBlockY - offsetY;
    }

    @Override
    public String toString() {
        return id + " at " + minY() + ".." + maxY();
    }
}
