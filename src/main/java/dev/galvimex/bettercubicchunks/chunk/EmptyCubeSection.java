package dev.galvimex.bettercubicchunks.chunk;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Sentinel {@link LevelChunkSection} installed in unloaded cube slots of a
 * cubic chunk's {@code sections} array. Reads see an all-air section with the
 * plains biome; every write throws {@link UnsupportedOperationException}.
 *
 * <p>One instance per biome registry.</p>
 */
public final class EmptyCubeSection extends LevelChunkSection {
    /**
     * Keys and values are both weak, so this cache alone keeps neither a registry nor its sentinel
     * alive.
     */
    private static final Map<Registry<Biome>, WeakReference<EmptyCubeSection>> INSTANCES =
            new WeakHashMap<>();

    private EmptyCubeSection(Registry<Biome> biomes) {
        super(new SentinelPalettedContainer(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                PalettedContainer.Strategy.SECTION_STATES), new SentinelPalettedContainer(
                biomes.asHolderIdMap(), biomes.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES));
    }

    /**
     * Returns the shared sentinel for this biome registry, creating it on
     * first call or after the cached one was collected. Held weakly, keyed
     * by the registry.
     */
    public static EmptyCubeSection forBiomes(Registry<Biome> biomes) {
        // The lock guards the unsynchronised WeakHashMap and makes check-then-create atomic, so
        // each registry has one live sentinel at a time.
        synchronized (INSTANCES) {
            WeakReference<EmptyCubeSection> ref = INSTANCES.get(biomes);
            EmptyCubeSection sentinel = (ref == null) ? null : ref.get();
            // An entry can exist whose referent was already collected. In that case a new sentinel
            // replaces it.
            if (sentinel == null) {
                sentinel = new EmptyCubeSection(biomes);
                INSTANCES.put(biomes, new WeakReference<>(sentinel));
            }
            return sentinel;
        }
    }

    /** Cached array filled with this instance, grown on demand and copied
     *  from to avoid re-filling on each call. */
    private volatile LevelChunkSection[] template = new LevelChunkSection[0];

    /** Fills {@code sections} with this instance. */
    public void fill(LevelChunkSection[] sections) {
        // The volatile field is read once. A concurrent grow only swaps in another array filled
        // with this same instance.
        LevelChunkSection[] source = template;
        // The template only grows. A longer template still serves shorter arrays because only
        // sections.length entries are copied.
        if (source.length < sections.length) {
            source = new LevelChunkSection[sections.length];
            Arrays.fill(source, this);
            template = source;
        }
        System.arraycopy(source, 0, sections, 0, sections.length);
    }

    /** True when {@code section} is a sentinel. */
    public static boolean isSentinel(LevelChunkSection section) {
        return section instanceof EmptyCubeSection;
    }

    /** Creates a fresh exception on each call so the trace points at the caller. */
    private static UnsupportedOperationException writeError() {
        return new UnsupportedOperationException("Better Cubic Chunks: attempted to write into an unloaded cube section. Write through ChunkAccess.setBlockState, or materialize the section first with ICubicColumn.bcc$materialize(index).");
    }

    public void acquire() {
        // The shared sentinel is never written, so no locking is needed.
    }

    public void release() {
        // See acquire().
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        throw writeError();
    }

    @Override
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        throw writeError();
    }

    /**
     * Left empty so the block counts stay zero and consistent with hasOnlyAir.
     */
    @Override
    public void recalcBlockCounts() {
        // No-op: the sentinel holds no blocks.
    }

    @Override
    public void read(FriendlyByteBuf buf) {
        // Reading from the network writes into the section, so it throws just like setBlockState.
        throw writeError();
    }

    public void readBiomes(FriendlyByteBuf buf) {
        throw writeError();
    }

    public void fillBiomesFromNoise(BiomeResolver biomeResolver, Climate.Sampler climateSampler, int x, int y, int z) {
        throw writeError();
    }

    @Override
    public boolean hasOnlyAir() { return true; }

    @Override public boolean isRandomlyTicking() { return false; }
    public boolean isRandomlyTickingBlocks() { return false; }
    public boolean isRandomlyTickingFluids() { return false; }

    /** Delegates to the inherited lookup, returning the sentinel's single biome. */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return super.getNoiseBiome(x, y, z);
    }
}
