/*
 * Gives every chunk a cubic mode, used when its height accessor belongs to a cubic dimension. In
 * that mode, sections never filled hold a per-column EmptyCubeSection sentinel, and a
 * CubicColumnState records which indices hold real sections; the same state object is handed to
 * the chunk's sky light sources. Callers switch an index between sentinel and real through
 * materialize, installSection and dematerialize, which keep the state's bits in step with the
 * array, and the highest-filled-section and findBlocks paths walk only those bits. The constructor
 * wrap runs before the RETURN hook, so the cubic flag is already set when column heightmaps are
 * added.
 */
package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.ISkyLightSourcesExt;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.gen.CubeScratchChunk;

import java.util.BitSet;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessMixin implements ICubicColumn {

    @Shadow @Final protected LevelChunkSection[] sections;
    @Shadow @Final protected ChunkPos chunkPos;
    @Shadow @Final protected Map<Heightmap.Types, Heightmap> heightmaps;
    @Shadow protected ChunkSkyLightSources skyLightSources;
    @Shadow @Final protected Map<BlockPos, CompoundTag> pendingBlockEntities;

    /**
     * Column heightmaps created for cubic chunks once construction finishes; types already present
     * are left as they are.
     */
    @Unique private static final Heightmap.Types[] BCC_COLUMN_HEIGHTMAPS = {
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE
    };

    @Unique private boolean bcc$cubic;
    /**
     * Null outside cubic mode, in which case the highest-filled and findBlocks hooks fall back to
     * vanilla.
     */
    @Unique @Nullable private CubicColumnState bcc$state;
    /**
     * Recorded for every chunk, cubic or not, so adoptState can build a sentinel later and
     * materialize can create real sections with the same biome registry.
     */
    @Unique private Registry<Biome> bcc$biomes;
    /**
     * Placeholder put into empty slots of this column; while null, dematerialize does nothing.
     */
    @Unique @Nullable private EmptyCubeSection bcc$sentinel;
    @Unique private static final int BCC_UNKNOWN = Integer.MIN_VALUE;

    /**
     * Replaces vanilla's filling of missing sections during construction. Non-cubic chunks run the
     * original call; cubic chunks skip it, so no empty real section is allocated. With a section
     * array passed in, null slots get the sentinel, real sections get their bits set and
     * EmptyCubeSection entries stay unmarked; with none passed, the sentinel's fill covers the
     * array and no bit is set.
     */
    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;replaceMissingSections(Lnet/minecraft/core/Registry;[Lnet/minecraft/world/level/chunk/LevelChunkSection;)V")
    )
    private void bcc$fillMissingSections(Registry<Biome> biomeRegistry, LevelChunkSection[] sections, Operation<Void> original,
                                         @Local(argsOnly = true) LevelHeightAccessor heightAccessor,
                                         @Local(argsOnly = true) @Nullable LevelChunkSection[] provided) {
        this.bcc$biomes = biomeRegistry;
        if (!CubicDimensions.isCubic(heightAccessor)) {
            original.call(biomeRegistry, sections);
            return;
        }
        this.bcc$cubic = true;
        EmptyCubeSection sentinel = EmptyCubeSection.forBiomes(biomeRegistry);
        this.bcc$sentinel = sentinel;
        CubicColumnState state = new CubicColumnState(heightAccessor.getMinSection(), heightAccessor.getSectionsCount());
        if (provided == null) {
            sentinel.fill(sections);
        } else {
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (section == null) {
                    sections[i] = sentinel;
                } else if (!(section instanceof EmptyCubeSection)) {
                    state.onMaterialized(i);
                }
            }
        }
        this.bcc$state = state;
        // Only on a server level whose cubic handle is a CubicServerLevel does the state get the
        // terrain epoch and, when the column's ground range is known, its estimate (element 0) and
        // top (element 1); otherwise they are not set here.
        if (heightAccessor instanceof ICubicServerLevel serverLevel && serverLevel.bcc$cubic() instanceof CubicServerLevel cubic) {
            state.setTerrainEpoch(cubic.terrainEpoch());
            int[] ground = cubic.columnGroundRange(this.chunkPos.x, this.chunkPos.z);
            if (ground != null) {
                state.setGroundEstimate(ground[0]);
                state.setGroundTop(ground[1]);
            }
        }
        ((ISkyLightSourcesExt) this.skyLightSources).bcc$setColumnState(state);
    }

    /**
     * Runs after the constructor wrap has set the cubic flag; imposter proto chunks and cube
     * scratch chunks get no extra heightmaps.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$createColumnHeightmaps(CallbackInfo ci) {
        if (!this.bcc$cubic || (Object) this instanceof ImposterProtoChunk || (Object) this instanceof CubeScratchChunk) {
            return;
        }
        ChunkAccess self = (ChunkAccess) (Object) this;
        for (Heightmap.Types type : BCC_COLUMN_HEIGHTMAPS) {
            this.heightmaps.computeIfAbsent(type, t -> new Heightmap(self, t));
        }
    }

    /**
     * Integer.MIN_VALUE marks a value not read yet. Once read, the first accessor's value is kept
     * for the chunk's life; a real value of Integer.MIN_VALUE would just be fetched on every call.
     * require = 0 lets loading continue if these redirects find no target.
     */
    @Unique private int bcc$minBuildHeight = Integer.MIN_VALUE;
    @Unique private int bcc$height = Integer.MIN_VALUE;

    @Redirect(method = "getMinBuildHeight", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelHeightAccessor;getMinBuildHeight()I"), require = 0)
    private int bcc$cachedMinBuildHeight(LevelHeightAccessor accessor) {
        int h = this.bcc$minBuildHeight;
        if (h == Integer.MIN_VALUE) {
            h = accessor.getMinBuildHeight();
            this.bcc$minBuildHeight = h;
        }
        return h;
    }

    @Redirect(method = "getHeight()I", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelHeightAccessor;getHeight()I"), require = 0)
    private int bcc$cachedHeight(LevelHeightAccessor accessor) {
        int h = this.bcc$height;
        if (h == Integer.MIN_VALUE) {
            h = accessor.getHeight();
            this.bcc$height = h;
        }
        return h;
    }

    /**
     * Returns the live array, so writes through it change the chunk directly and bypass the state
     * bookkeeping done by materialize and dematerialize.
     */
    @Override
    public LevelChunkSection[] bcc$rawSections() {
        return this.sections;
    }

    @Override
    public void bcc$dropPendingBlockEntity(BlockPos pos) {
        this.pendingBlockEntities.remove(pos);
    }

    /**
     * Puts an existing chunk into cubic mode with a given state, also shared with the sky light
     * sources. The array is not rescanned, so the state's bits are taken as they are; a sentinel
     * is created only if a biome registry was recorded.
     */
    @Override
    public void bcc$adoptState(CubicColumnState state) {
        this.bcc$cubic = true;
        this.bcc$state = state;
        if (this.bcc$sentinel == null && this.bcc$biomes != null) {
            this.bcc$sentinel = EmptyCubeSection.forBiomes(this.bcc$biomes);
        }
        ((ISkyLightSourcesExt) this.skyLightSources).bcc$setColumnState(state);
    }

    @Override
    public boolean bcc$isCubic() {
        return this.bcc$cubic;
    }

    @Override
    @Nullable
    public CubicColumnState bcc$state() {
        return this.bcc$state;
    }

    /**
     * Out-of-range indices give false instead of throwing, and any EmptyCubeSection counts, not
     * only this column's sentinel.
     */
    @Override
    public boolean bcc$isSentinel(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < this.sections.length
                && this.sections[sectionIndex] instanceof EmptyCubeSection;
    }

    /**
     * Swaps a sentinel for a fresh section built with the recorded biomes, sets its state bit and
     * bumps the global counter; a real section is returned untouched. The index is not range
     * checked, so a bad one throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public LevelChunkSection bcc$materialize(int sectionIndex) {
        LevelChunkSection section = this.sections[sectionIndex];
        if (section instanceof EmptyCubeSection) {
            section = new LevelChunkSection(this.bcc$biomes);
            this.sections[sectionIndex] = section;
            if (this.bcc$state != null) {
                this.bcc$state.onMaterialized(sectionIndex);
            }
            CubicStats.MATERIALIZED_SECTIONS.incrementAndGet();
        }
        return section;
    }

    @Override
    public void bcc$installSection(int sectionIndex, LevelChunkSection section) {
        // Read before the overwrite so onMaterialized runs only when a sentinel is replaced, not
        // when one real section replaces another.
        boolean wasReal = !(this.sections[sectionIndex] instanceof EmptyCubeSection);
        this.sections[sectionIndex] = section;
        if (this.bcc$state != null && !wasReal) {
            this.bcc$state.onMaterialized(sectionIndex);
        }
    }

    /**
     * Returns a real section's slot to the sentinel and clears its state bit, dropping the old
     * section's contents from the column. Chunks without a sentinel, or slots already holding an
     * EmptyCubeSection, are left alone.
     */
    @Override
    public void bcc$dematerialize(int sectionIndex) {
        if (this.bcc$sentinel == null || this.sections[sectionIndex] instanceof EmptyCubeSection) {
            return;
        }
        this.sections[sectionIndex] = this.bcc$sentinel;
        if (this.bcc$state != null) {
            this.bcc$state.onDematerialized(sectionIndex);
        }
    }

    /**
     * Scans only materialized indices from the highest down, using previousSetBit to skip
     * sentinels, and returns the first one holding a non-air block. Example: bits {2, 5, 9} with
     * section 9 all air and 5 holding stone checks 9, then 5, and returns 5. If none qualifies, or
     * the starting index is negative, the result is -1.
     */
    @Inject(method = "getHighestFilledSectionIndex", at = @At("HEAD"), cancellable = true)
    private void bcc$highestFilledSection(CallbackInfoReturnable<Integer> cir) {
        CubicColumnState state = this.bcc$state;
        if (state == null) {
            return;
        }
        BitSet materialized = state.materializedSections();
        for (int i = state.highestMaterialized(); i >= 0; i = materialized.previousSetBit(i - 1)) {
            if (!this.sections[i].hasOnlyAir()) {
                cir.setReturnValue(i);
                return;
            }
        }
        cir.setReturnValue(-1);
    }

    /**
     * Replaces vanilla's whole-column walk: only materialized sections are read, and those whose
     * maybeHas rules the predicate out are skipped.
     */
    @Inject(method = "findBlocks", at = @At("HEAD"), cancellable = true)
    private void bcc$findBlocksSparse(Predicate<BlockState> predicate, BiConsumer<BlockPos, BlockState> output, CallbackInfo ci) {
        CubicColumnState state = this.bcc$state;
        if (state == null) {
            return;
        }
        ci.cancel();
        // One mutable position is reused for every match, so the output consumer must copy it to
        // keep it.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BitSet materialized = state.materializedSections();
        for (int i = materialized.nextSetBit(0); i >= 0; i = materialized.nextSetBit(i + 1)) {
            LevelChunkSection section = this.sections[i];
            if (!section.maybeHas(predicate)) {
                continue;
            }
            // World origin of the section, from the chunk position and the section Y the state
            // maps this index to.
            BlockPos origin = SectionPos.of(this.chunkPos, state.sectionYOfIndex(i)).origin();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState blockState = section.getBlockState(x, y, z);
                        if (predicate.test(blockState)) {
                            output.accept(pos.setWithOffset(origin, x, y, z), blockState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Biome filling reads each section by index; a sentinel is swapped for a real section first so
     * biomes are written into the column's own section rather than the placeholder.
     */
    @WrapOperation(method = "fillBiomesFromNoise", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private LevelChunkSection bcc$materializeForBiomes(ChunkAccess self, int index, Operation<LevelChunkSection> original) {
        LevelChunkSection section = original.call(self, index);
        return section instanceof EmptyCubeSection ? ((ICubicColumn) self).bcc$materialize(index) : section;
    }
}
