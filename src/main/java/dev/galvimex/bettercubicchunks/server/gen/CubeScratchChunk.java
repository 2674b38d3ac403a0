package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.PaletteCopies;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LevelChunkSectionAccessor;
import dev.galvimex.bettercubicchunks.worldgen.SurfaceLevelCache;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jetbrains.annotations.Nullable;

/**
 * A private {@link ProtoChunk} handed to generators for one cube window. The
 * non-empty live sections inside the window are copied in, and the live
 * column's primed heightmaps are cloned. Block writes outside the window are
 * dropped and counted via {@link #droppedWrites}; reads outside the window
 * delegate to the live column. Biome reads outside the window may use a
 * caller-supplied {@link BiomeLookup}.
 */
public final class CubeScratchChunk extends ProtoChunk implements CubeOverlay {

    private final ChunkAccess live;
    private final CubeGenWindow window;
    private final int windowMinIndex;
    private final int windowMaxIndex;
    private final Registry<Biome> biomeRegistry;

    /** Per-window-slot changed positions plus dedup bitsets (slot = section index - window min index). */
    private final ShortList[] changedPositions;
    private final BitSet[] changedMasks;

    private int droppedWrites;
    private boolean windowedSectionView;
    @org.jetbrains.annotations.Nullable
    private CubeGenWindow generationWindow;
    @org.jetbrains.annotations.Nullable
    private CubeGenWindow sectionViewRange;

    @FunctionalInterface
    public interface BiomeLookup {
        Holder<Biome> get(int quartX, int quartY, int quartZ);
    }

    @org.jetbrains.annotations.Nullable
    private BiomeLookup biomeFallback;
    private final Long2ObjectOpenHashMap<Holder<Biome>> outsideBiomes = new Long2ObjectOpenHashMap<>();
    @org.jetbrains.annotations.Nullable
    private SurfaceLevelCache surfaceLevels;

    public void setSurfaceLevels(@org.jetbrains.annotations.Nullable SurfaceLevelCache cache) {
        this.surfaceLevels = cache;
    }

    @org.jetbrains.annotations.Nullable
    public SurfaceLevelCache surfaceLevels() {
        return this.surfaceLevels;
    }

    public CubeScratchChunk(
            ChunkAccess live,
            LevelHeightAccessor levelHeight,
            Registry<Biome> biomeRegistry,
            CubeGenWindow window,
            ChunkStatus statusForHeightmaps) {
        super(live.getPos(), UpgradeData.EMPTY, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                CubicHeightAccessor.of(levelHeight, true), biomeRegistry, null);
        this.live = live;
        this.biomeRegistry = biomeRegistry;
        this.window = window;
        this.windowMinIndex = getSectionIndexFromSectionY(window.minSectionY());
        this.windowMaxIndex = getSectionIndexFromSectionY(window.maxSectionY());
        int c = window.sectionCount();
        this.changedPositions = new ShortList[c];
        this.changedMasks = new BitSet[c];

        setPersistedStatus(statusForHeightmaps);

        LevelChunkSection[] src = live.getSections();
        // The cubic-column interface is not declared on this final class, so a direct cast would
        // not compile; casting through Object defers the check to run time.
        ICubicColumn self = (ICubicColumn) (Object) this;
        // Copy only the non-empty live sections inside the window and mark each
        // as materialized in the cubic state.
        for (int absIdx = windowMinIndex; absIdx <= windowMaxIndex; absIdx++) {
            LevelChunkSection s = src[absIdx];
            // Skipped placeholders keep whatever the scratch array already holds and are not
            // marked materialized, so getSection materializes them on first access.
            if (s instanceof EmptyCubeSection) continue;
            this.sections[absIdx] = copySection(s, biomeRegistry);
            self.bcc$state().onMaterialized(absIdx);
        }
        seedHeightmaps();
    }

    /**
     * Copies the live section's block states and counters, sharing its biome
     * container. Falls back to a wire-format round trip when the block states
     * cannot be copied directly.
     */
    private static LevelChunkSection copySection(LevelChunkSection source, Registry<Biome> biomeRegistry) {
        // A null result means the block states cannot be copied directly, so the section goes
        // through the wire format instead.
        PalettedContainer<BlockState> states = PaletteCopies.copyBlockStates(source.getStates());
        if (states == null) {
            return copyThroughWireFormat(source, biomeRegistry);
        }
        LevelChunkSection dst = new LevelChunkSection(biomeRegistry);
        LevelChunkSectionAccessor src = (LevelChunkSectionAccessor) source;
        LevelChunkSectionAccessor out = (LevelChunkSectionAccessor) dst;
        out.bcc$setStates(states);
        // The biome container is the live section's own object, so biome changes through this
        // section show up in the live column.
        out.bcc$setBiomes(source.getBiomes());
        // Counters are taken as they are rather than recounted, because the block states are an
        // exact copy.
        out.bcc$setNonEmptyBlockCount(src.bcc$nonEmptyBlockCount());
        out.bcc$setTickingBlockCount(src.bcc$tickingBlockCount());
        out.bcc$setTickingFluidCount(src.bcc$tickingFluidCount());
        return dst;
    }

    private static LevelChunkSection copyThroughWireFormat(LevelChunkSection source, Registry<Biome> biomeRegistry) {
        // The buffer is sized to the exact serialized size. It is released in finally so an
        // exception during write or read does not leak it.
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer(source.getSerializedSize()));
        try {
            source.write(out);
            LevelChunkSection dst = new LevelChunkSection(biomeRegistry);
            // Reading restores the non-empty count from the buffer. The ticking counts are not
            // carried on the wire, so they are copied below. Biomes are copied here, not shared.
            dst.read(out);
            LevelChunkSectionAccessor src = (LevelChunkSectionAccessor) source;
            LevelChunkSectionAccessor d = (LevelChunkSectionAccessor) dst;
            d.bcc$setTickingBlockCount(src.bcc$tickingBlockCount());
            d.bcc$setTickingFluidCount(src.bcc$tickingFluidCount());
            return dst;
        } finally {
            out.release();
        }
    }

    private void seedHeightmaps() {
        for (Heightmap.Types type : Heightmap.Types.values()) {
            // A type the live column has not primed borrows its paired type, for example
            // WORLD_SURFACE_WG from WORLD_SURFACE. The fallback must itself be primed, or the type
            // is left unseeded.
            Heightmap.Types source = this.live.hasPrimedHeightmap(type) ? type : fallbackHeightmap(type);
            if (source == null || !this.live.hasPrimedHeightmap(source)) continue;
            // Copy the raw data so the scratch heightmaps never alias the
            // column's heightmap.
            this.setHeightmap(type, this.live.getOrCreateHeightmapUnprimed(source).getRawData().clone());
        }
    }

    @Nullable
    private static Heightmap.Types fallbackHeightmap(Heightmap.Types type) {
        // MOTION_BLOCKING has no substitute, and the fallback goes only from
        // MOTION_BLOCKING_NO_LEAVES to MOTION_BLOCKING, not back.
        return switch (type) {
            case WORLD_SURFACE_WG -> Heightmap.Types.WORLD_SURFACE;
            case OCEAN_FLOOR_WG -> Heightmap.Types.OCEAN_FLOOR;
            case WORLD_SURFACE -> Heightmap.Types.WORLD_SURFACE_WG;
            case OCEAN_FLOOR -> Heightmap.Types.OCEAN_FLOOR_WG;
            case MOTION_BLOCKING_NO_LEAVES -> Heightmap.Types.MOTION_BLOCKING;
            default -> null;
        };
    }

    // === CubeOverlay ===

    public ChunkAccess live() { return this.live; }
    @Override public CubeGenWindow window() { return this.window; }
    public int windowMinIndex() { return this.windowMinIndex; }
    public int windowMaxIndex() { return this.windowMaxIndex; }
    /**
     * Both window bounds are inclusive absolute section indices.
     */
    public boolean inWindow(int sectionIndex) { return sectionIndex >= this.windowMinIndex && sectionIndex <= this.windowMaxIndex; }
    public boolean inWindowY(int worldY) { return this.window.containsBlockY(worldY); }
    public int droppedWrites() { return this.droppedWrites; }

    @Nullable
    public ShortList changedPositions(int sectionIndex) { return this.changedPositions[sectionIndex - this.windowMinIndex]; }
    public boolean hasChanges(int sectionIndex) {
        ShortList l = this.changedPositions[sectionIndex - this.windowMinIndex];
        return l != null && !l.isEmpty();
    }

    /**
     * The scratch section at the given index, or {@code null} when it is still
     * an empty placeholder.
     */
    @Nullable
    public LevelChunkSection overlaySection(int sectionIndex) {
        LevelChunkSection s = this.sections[sectionIndex];
        return s instanceof EmptyCubeSection ? null : s;
    }

    @Override
    public void setWindowedSectionView(boolean windowed) {
        this.windowedSectionView = windowed;
    }

    public void setSectionViewRange(@Nullable CubeGenWindow range) {
        this.sectionViewRange = range;
    }

    public void setGenerationWindow(@Nullable CubeGenWindow window) {
        this.generationWindow = window;
    }

    /**
     * With the windowed view enabled, returns a copy of only the sections in the
     * view range (or the window when no range is set); otherwise the full array.
     */
    @Override
    public LevelChunkSection[] getSections() {
        if (this.windowedSectionView) {
            CubeGenWindow r = this.sectionViewRange == null ? this.window : this.sectionViewRange;
            // With max below min the range is empty; without this return, copyOfRange would get
            // reversed bounds.
            if (r.maxSectionY() < r.minSectionY()) return new LevelChunkSection[0]; // empty view
            // The result is a copy, so index 0 is the view's lowest section, not the column's.
            // Storing into it does not change the scratch array. The range must lie within the
            // column.
            return Arrays.copyOfRange(this.sections,
                    getSectionIndexFromSectionY(r.minSectionY()),
                    getSectionIndexFromSectionY(r.maxSectionY()) + 1);
        }
        return this.sections;
    }

    /** Highest section index of the scratch array that is not all air, or -1. */
    @Override
    public int getHighestFilledSectionIndex() {
        // This scans the whole scratch array, not just the window. Entries outside the window were
        // never copied in.
        for (int i = this.sections.length - 1; i >= 0; i--) {
            if (!this.sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    /**
     * In-window indices materialize the section first; others return the
     * array entry as is.
     */
    @Override
    public LevelChunkSection getSection(int sectionIndex) {
        // In-window reads go through materialization so callers always get a writable section,
        // never a placeholder.
        if (inWindow(sectionIndex)) return ((ICubicColumn) (Object) this).bcc$materialize(sectionIndex);
        return this.sections[sectionIndex];
    }

    // === block / fluid / biome reads (window-resolved, live fallback outside) ===

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (inWindowY(y)) {
            // Here the raw entry is read without materializing, so an all-air placeholder simply
            // reads as air.
            LevelChunkSection s = this.sections[getSectionIndex(y)];
            return s.hasOnlyAir()
                    ? Blocks.AIR.defaultBlockState()
                    : s.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
        }
        return this.live.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        int y = pos.getY();
        if (inWindowY(y)) {
            LevelChunkSection s = this.sections[getSectionIndex(y)];
            return s.hasOnlyAir()
                    ? Fluids.EMPTY.defaultFluidState()
                    : s.getFluidState(pos.getX() & 15, y & 15, pos.getZ() & 15);
        }
        return this.live.getFluidState(pos);
    }

    public void setBiomeFallback(@Nullable BiomeLookup biomeFallback) {
        this.biomeFallback = biomeFallback;
    }

    /**
     * Inside the window, biomes come from the scratch sections unless the section
     * is an empty placeholder and a fallback is set. Outside (or for such
     * placeholders), without a fallback the live column answers; with one, the
     * live column's generated biome is used when available, else the fallback.
     * Those results are cached per quart position.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // One quart is 4 blocks: quartY = -3 gives blockY = -12.
        int blockY = QuartPos.toBlock(quartY);
        if (inWindowY(blockY)) {
            LevelChunkSection section = this.sections[getSectionIndex(blockY)];
            // An in-window placeholder with a fallback set drops through to the fallback path
            // below, just as outside positions do.
            if (!(section instanceof EmptyCubeSection) || this.biomeFallback == null) {
                return section.getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
            }
        }
        if (this.biomeFallback == null) {
            return this.live.getNoiseBiome(quartX, quartY, quartZ);
        }
        // Cached entries are never evicted and ignore later fallback changes. A new fallback only
        // affects positions not yet looked up.
        long key = BlockPos.asLong(quartX, quartY, quartZ);
        Holder<Biome> cached = this.outsideBiomes.get(key);
        if (cached == null) {
            Holder<Biome> generated = generatedBiome(this.live, quartX, quartY, quartZ);
            cached = generated != null ? generated : this.biomeFallback.get(quartX, quartY, quartZ);
            this.outsideBiomes.put(key, cached);
        }
        return cached;
    }

    /**
     * The column's biome at a quart position (Y clamped to the column), but only
     * when the owning cube has reached {@link CubeStatus#NOISE} and its section
     * is not an empty placeholder; {@code null} otherwise.
     */
    @Nullable
    public static Holder<Biome> generatedBiome(ChunkAccess live, int quartX, int quartY, int quartZ) {
        CubicColumnState state = ((ICubicColumn) live).bcc$state();
        if (state == null) return null;
        // Example: a minimum build height of -64 and a height of 384 give quart bounds -16 to 79,
        // so quartY = 90 is clamped to 79.
        int minY = QuartPos.fromBlock(live.getMinBuildHeight());
        int clampedY = Mth.clamp(quartY, minY,
                minY + QuartPos.fromBlock(live.getHeight()) - 1);
        int index = state.indexOfSectionY(QuartPos.toSection(clampedY));
        // Biomes from a cube before NOISE are not treated as generated, so the caller uses its own
        // fallback instead.
        if (!state.isValidIndex(index) || !state.status(index).isOrAfter(CubeStatus.NOISE)) return null;
        LevelChunkSection section = live.getSections()[index];
        if (section instanceof EmptyCubeSection) return null;
        return section.getNoiseBiome(quartX & 3, clampedY & 3, quartZ & 3);
    }

    // === block entities: scratch first, then live unless removed here ===

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity own = super.getBlockEntity(pos);
        if (own != null) return own;
        // A block entity removed from the window hides the live column's entry at that position.
        // Otherwise reads fall through to the live column.
        return this.removedBlockEntities != null && this.removedBlockEntities.contains(pos)
                ? null
                : this.live.getBlockEntity(pos);
    }

    @Override
    @Nullable
    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        CompoundTag own = super.getBlockEntityNbt(pos);
        if (own != null) return own;
        return this.removedBlockEntities != null && this.removedBlockEntities.contains(pos)
                ? null
                : this.live.getBlockEntityNbt(pos);
    }

    @org.jetbrains.annotations.Nullable
    private Set<BlockPos> removedBlockEntities;

    /**
     * Removes the scratch block entity; in-window positions are also recorded so
     * the live column's block entity there is masked from reads.
     */
    @Override
    public void removeBlockEntity(BlockPos pos) {
        super.removeBlockEntity(pos);
        if (inWindowY(pos.getY())) {
            if (this.removedBlockEntities == null) this.removedBlockEntities = new HashSet<>();
            // The position is stored immutable, because a mutable position passed in could change
            // after it becomes a set key.
            this.removedBlockEntities.add(pos.immutable());
        }
    }

    // === mutation: out-of-window writes are dropped ===

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (!inWindowY(y)) {
            // Both the per-scratch count and the global counter go up. The dropped write returns
            // null.
            this.droppedWrites++;
            CubicStats.DROPPED_WRITES.incrementAndGet();
            return null;
        }
        BlockState old = super.setBlockState(pos, state, isMoving);
        // Block states are canonical instances, so != finds a real change. A null old state
        // records nothing.
        if (old != null && old != state) {
            recordChange(getSectionIndex(y), pos);
        }
        return old;
    }

    /** Records a change made to the scratch sections without going through {@link #setBlockState}. */
    public void recordExternalWrite(BlockPos pos) {
        int y = pos.getY();
        if (inWindowY(y)) recordChange(getSectionIndex(y), pos);
    }

    private void recordChange(int absSectionIndex, BlockPos pos) {
        // The slot is relative to the window: absolute index minus windowMinIndex.
        int local = absSectionIndex - this.windowMinIndex;
        BitSet mask = this.changedMasks[local];
        if (mask == null) {
            // 4096 bits, one for each position in a 16x16x16 section. The list is created
            // alongside, so the two arrays are always both null or both set for a slot.
            mask = new BitSet(4096);
            this.changedMasks[local] = mask;
            this.changedPositions[local] = new ShortArrayList();
        }
        int sectionRelPos = SectionPos.sectionRelativePos(pos);
        // The bitset keeps each position in the list once, in first-write order. A
        // section-relative position stays below 4096, so it fits in a short.
        if (!mask.get(sectionRelPos)) {
            mask.set(sectionRelPos);
            this.changedPositions[local].add((short) sectionRelPos);
        }
    }

    /** Only positions inside the window are marked for postprocessing. */
    @Override
    public void markPosForPostprocessing(BlockPos pos) {
        if (inWindowY(pos.getY())) super.markPosForPostprocessing(pos);
    }

    @Override
    public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
        CarvingMask m = this.getCarvingMask(step);
        if (m == null) {
            // The mask covers only the cube window, even when a wider generation window is set.
            m = new WindowedCarvingMask(this.window);
            this.setCarvingMask(step, m);
        }
        return m;
    }

    /** The generation window when one is set, otherwise the cube window. */
    @Override
    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this.generationWindow == null ? this.window : this.generationWindow;
    }

    // === structures: reads come from the live column, writes are ignored ===

    @Override @Nullable public StructureStart getStartForStructure(Structure structure) { return this.live.getStartForStructure(structure); }
    /**
     * Structure starts and references belong to the live column, so writes to the scratch are
     * dropped.
     */
    @Override public void setStartForStructure(Structure structure, StructureStart structureStart) { }
    @Override public Map<Structure, StructureStart> getAllStarts() { return this.live.getAllStarts(); }
    @Override public LongSet getReferencesForStructure(Structure structure) { return this.live.getReferencesForStructure(structure); }
    @Override public Map<Structure, LongSet> getAllReferences() { return this.live.getAllReferences(); }
    @Override public void addReferenceForStructure(Structure structure, long reference) { }
    /**
     * The scratch never reports itself unsaved, whatever writes it has taken.
     */
    @Override public boolean isUnsaved() { return false; }
    @Override public void setUnsaved(boolean unsaved) { }

    @Override
    public Registry<Biome> biomeRegistry() {
        return this.biomeRegistry;
    }
}
