/*
 * Presents one vertical band of a column to generation code as a ProtoChunk in band-local Y,
 * adding the band's offsetY to every block, fluid, block-entity, tick, carving and entity position
 * before it reaches the base chunk, and subtracting it from values read back such as block-entity
 * NBT y and carving streams. Writes are accepted only when the view is writable and the band-local
 * Y is inside the window. Structure starts and their reads pass through only in structure mode.
 * Biomes inside the window come from the base; outside it they come from the live column or the
 * band's biome source and are cached per view.
 */
package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.api.stack.StackedBand;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickContainerAccess;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link ChunkAccess} over one band of a column: positions given in band coordinates are
 * shifted by the band's offset before they reach the underlying chunk. Three flavours:
 *
 * <ul>
 *   <li><b>Pass view</b> ({@link #forPass}) — over a cube scratch chunk; writes inside the
 *   window land in the scratch.</li>
 *   <li><b>Structure view</b> ({@link #forStructures}) — full band height over a column; reads
 *   pass through, only structure starts are written back, lifted by the band offset.</li>
 *   <li><b>Outside view</b> ({@link #forOutside}) — full band height over a column, read-only.</li>
 * </ul>
 *
 * <p>Biomes outside the window are resolved through the live column
 * ({@link CubeScratchChunk#live}) when the base is a scratch chunk.
 */
public final class BandChunkView extends ProtoChunk implements CubeOverlay {

	private final ChunkAccess base;
	private final StackedBand band;
	private final int offsetY;
	private final int offsetSections;
	private final CubeGenWindow window;
	private final boolean writable;
	private final boolean structureMode;
	private final HolderLookup.Provider registries;
	private final Registry<Biome> biomeRegistry;
	/**
	 * Shared scratch position returned by up(); it is overwritten on every call, so callers must
	 * use it immediately and never keep it.
	 */
	private final BlockPos.MutableBlockPos shifted = new BlockPos.MutableBlockPos();
	/** Cache of biomes sampled outside the window, keyed by quart position. */
	private final Long2ObjectOpenHashMap<Holder<Biome>> outsideBiomes = new Long2ObjectOpenHashMap<>();
	/** When set, {@link #getSections} returns only the window's sections. */
	private boolean windowedSectionView;

	/**
	 * Created lazily by getBlockTicks/getFluidTicks so each view wraps the base's containers once
	 * and returns the same wrapper afterwards.
	 */
	private @Nullable TickContainerAccess<Block> blockTicks;
	private @Nullable TickContainerAccess<Fluid> fluidTicks;

	private BandChunkView(ChunkAccess base, StackedBand band, CubeGenWindow window, boolean writable,
						  boolean structureMode, Registry<Biome> biomeRegistry, HolderLookup.Provider registries) {
		// Passing the band's height accessor makes this view's section indices and heights
		// band-local; the tick containers given here are not what the overridden tick getters
		// return.
		super(base.getPos(), UpgradeData.EMPTY, sectionsOf(base, band),
				new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), band.bandHeight(), biomeRegistry, null);
		this.base = base;
		this.band = band;
		this.offsetY = band.offsetY();
		this.offsetSections = band.offsetSections();
		this.window = window;
		this.writable = writable;
		this.structureMode = structureMode;
		this.biomeRegistry = biomeRegistry;
		this.registries = registries;
		// setBlockState takes the set of heightmaps it maintains from this status's
		// heightmapsAfter(), so changing the status changes which heightmaps are kept.
		this.setPersistedStatus(ChunkStatus.BIOMES);
	}

	public static BandChunkView forPass(CubeScratchChunk scratch, StackedBand band, CubeGenWindow bandWindow,
										HolderLookup.Provider registries) {
		return new BandChunkView(scratch, band, bandWindow, true, false, scratch.biomeRegistry(), registries);
	}

	public static BandChunkView forStructures(ChunkAccess column, StackedBand band, Registry<Biome> biomeRegistry,
											  HolderLookup.Provider registries) {
		return new BandChunkView(column, band, fullWindow(band), false, true, biomeRegistry, registries);
	}

	public static BandChunkView forOutside(ChunkAccess column, StackedBand band, Registry<Biome> biomeRegistry,
										   HolderLookup.Provider registries) {
		return new BandChunkView(column, band, fullWindow(band), false, false, biomeRegistry, registries);
	}

	private static CubeGenWindow fullWindow(StackedBand band) {
		LevelHeightAccessor h = band.bandHeight();
		// getMaxSection is exclusive, so the last included section is one below it; a band
		// spanning sections -4 to 20 gives a window of -4..19.
		return new CubeGenWindow(h.getMinSection(), h.getMaxSection() - 1);
	}

	/**
	 * Maps band section i to base section Y minSection + i + offsetSections; with minSection -4
	 * and offsetSections 8, i = 0 reads base section 4. Band sections with no base counterpart
	 * stay null in the returned array.
	 */
	private static LevelChunkSection[] sectionsOf(ChunkAccess base, StackedBand band) {
		LevelHeightAccessor h = band.bandHeight();
		LevelChunkSection[] baseSections = base.getSections();
		LevelChunkSection[] shifted = new LevelChunkSection[h.getSectionsCount()];
		for (int i = 0; i < shifted.length; i++) {
			int ownSection = h.getMinSection() + i + band.offsetSections();
			int idx = base.getSectionIndexFromSectionY(ownSection);
			if (idx >= 0 && idx < baseSections.length) {
				shifted[i] = baseSections[idx];
			}
		}
		return shifted;
	}

	public ChunkAccess base() { return base; }

	public StackedBand band() { return band; }

	/** Index of the base section backing this view's section, or {@code -1} if there is none. */
	private int baseIndex(int ownIndex) {
		int ownSection = getSectionYFromSectionIndex(ownIndex) + offsetSections;
		int idx = base.getSectionIndexFromSectionY(ownSection);
		return idx >= 0 && idx < base.getSectionsCount() ? idx : -1;
	}

	/**
	 * Returns the shared mutable position, so a second call replaces the first result.
	 */
	private BlockPos up(BlockPos pos) {
		return shifted.set(pos.getX(), pos.getY() + offsetY, pos.getZ());
	}

	@Override
	public CubeGenWindow window() {
		return window;
	}

	@Override
	public Registry<Biome> biomeRegistry() {
		return biomeRegistry;
	}

	@Override
	public void setWindowedSectionView(boolean windowed) {
		this.windowedSectionView = windowed;
	}

	/**
	 * Generation code that asks for its height range receives the window, limiting its work to the
	 * window's sections.
	 */
	@Override
	public LevelHeightAccessor getHeightAccessorForGeneration() {
		return window;
	}

	/**
	 * Mapped sections are read live from the base, so a section the base has replaced since
	 * construction is still seen.
	 */
	@Override
	public LevelChunkSection getSection(int index) {
		int idx = baseIndex(index);
		return idx < 0 ? sections[index] : base.getSection(idx);
	}

	/**
	 * Refreshes the internal array from the base and returns it as is, or, in windowed mode, a
	 * copy of just the window's range; with minSection -4 and window 0..3 that copies indices
	 * 4..7. The clamping keeps a window reaching past the band inside the array.
	 */
	@Override
	public LevelChunkSection[] getSections() {
		int min = windowedSectionView ? getSectionIndexFromSectionY(window.minSectionY()) : 0;
		int max = windowedSectionView ? getSectionIndexFromSectionY(window.maxSectionY()) : sections.length - 1;
		LevelChunkSection[] baseSections = base.getSections();
		for (int i = Math.max(0, min); i <= Math.min(max, sections.length - 1); i++) {
			int idx = baseIndex(i);
			// refresh mapped sections from the base; unmapped ones keep their own entries
			if (idx >= 0 && idx < baseSections.length) {
				sections[i] = baseSections[idx];
			}
		}
		return windowedSectionView ? Arrays.copyOfRange(sections, Math.max(0, min), Math.min(max, sections.length - 1) + 1) : sections;
	}

	/**
	 * Goes through getSection so the answer follows the base's current sections; returns -1 when
	 * every section is air.
	 */
	@Override
	public int getHighestFilledSectionIndex() {
		for (int i = sections.length - 1; i >= 0; i--) {
			if (!getSection(i).hasOnlyAir()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return base.getBlockState(up(pos));
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return base.getFluidState(up(pos));
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		int blockY = QuartPos.toBlock(quartY);
		int y = quartY + QuartPos.fromBlock(offsetY);
		if (window.containsBlockY(blockY)) {
			return base.getNoiseBiome(quartX, y, quartZ);
		}
		// The cache key uses the band-local quart coordinates and is never cleared, so a view
		// keeps the first biome found for each outside position.
		long key = BlockPos.asLong(quartX, quartY, quartZ);
		Holder<Biome> cached = outsideBiomes.get(key);
		if (cached == null) {
			// A scratch base only holds the cube being generated, so biomes beyond the window are
			// taken from its live column at the shifted height.
			ChunkAccess live = base instanceof CubeScratchChunk scratch ? scratch.live() : base;
			cached = CubeScratchChunk.generatedBiome(live, quartX, y, quartZ);
			if (cached == null) {
				// nothing generated there yet: sample the band's biome source
				cached = band.generator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, band.columnSampler());
			}
			outsideBiomes.put(key, cached);
		}
		return cached;
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return base.getBlockEntity(up(pos));
	}

	@Override
	public @Nullable CompoundTag getBlockEntityNbt(BlockPos pos) {
		// Works on a copy so the base's stored tag keeps column coordinates; a stored y of 300
		// with offsetY 256 is reported as 44.
		CompoundTag nbt = base.getBlockEntityNbt(up(pos));
		if (nbt == null) {
			return null;
		}
		CompoundTag copy = nbt.copy();
		copy.putInt("y", copy.getInt("y") - offsetY);
		return copy;
	}

	@Override
	public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
		int y = pos.getY();
		if (!writable || !window.containsBlockY(y)) {
			return null;
		}
		BlockState old = base.setBlockState(up(pos), state, isMoving);
		if (old == null) {
			return null;
		}
		// keep this view's own heightmaps, in band coordinates, up to date
		EnumSet<Heightmap.Types> own = getPersistedStatus().heightmapsAfter();
		EnumSet<Heightmap.Types> unprimed = null;
		// Heightmaps not yet created are primed from this view, so their initial scan is also in
		// band coordinates before the update below.
		for (Heightmap.Types type : own) {
			if (heightmaps.get(type) == null) {
				if (unprimed == null) {
					unprimed = EnumSet.noneOf(Heightmap.Types.class);
				}
				unprimed.add(type);
			}
		}
		if (unprimed != null) {
			Heightmap.primeHeightmaps(this, unprimed);
		}
		// Masking gives the column-local coordinate 0..15, also for negatives: x = -1 becomes 15.
		int localX = pos.getX() & 15;
		int localZ = pos.getZ() & 15;
		for (Heightmap.Types type : own) {
			heightmaps.get(type).update(localX, y, localZ, state);
		}
		return old;
	}

	@Override
	public void setBlockEntity(BlockEntity blockEntity) {
		if (!writable) {
			return;
		}
		BlockPos pos = blockEntity.getBlockPos();
		if (!window.containsBlockY(pos.getY())) {
			return;
		}
		// A new BlockPos rather than up(), because the position is kept by the loaded entity and
		// is used across several calls.
		BlockPos target = new BlockPos(pos.getX(), pos.getY() + offsetY, pos.getZ());
		// install a copy of the entity at the shifted position
		CompoundTag saved = blockEntity.saveWithFullMetadata(registries);
		BlockEntity shiftedEntity = BlockEntity.loadStatic(target, base.getBlockState(target), saved, registries);
		if (shiftedEntity != null) {
			base.setBlockEntity(shiftedEntity);
		} else {
			// not loadable — leave the shifted data pending in the column
			saved.putInt("y", target.getY());
			base.setBlockEntityNbt(saved);
		}
	}

	@Override
	public void setBlockEntityNbt(CompoundTag blockEntityNbt) {
		if (!writable) {
			return;
		}
		// The tag's y is band-local; it is tested against the window, then written shifted into a
		// copy so the caller's tag is unchanged.
		int y = blockEntityNbt.getInt("y");
		if (!window.containsBlockY(y)) {
			return;
		}
		CompoundTag shifted = blockEntityNbt.copy();
		shifted.putInt("y", y + offsetY);
		base.setBlockEntityNbt(shifted);
	}

	@Override
	public void removeBlockEntity(BlockPos pos) {
		if (writable && window.containsBlockY(pos.getY())) {
			base.removeBlockEntity(up(pos));
		}
	}

	@Override
	public void markPosForPostprocessing(BlockPos pos) {
		if (writable && window.containsBlockY(pos.getY())) {
			base.markPosForPostprocessing(up(pos));
		}
	}

	@Override
	public void addEntity(CompoundTag entityTag) {
		if (!writable) {
			return;
		}
		// pending entity coordinates shift up; only ProtoChunks keep pending entities
		ListTag pos = entityTag.getList("Pos", Tag.TAG_DOUBLE);
		if (pos.size() == 3) {
			pos.set(1, DoubleTag.valueOf(pos.getDouble(1) + offsetY));
		}
		if (base instanceof ProtoChunk protoChunk) {
			protoChunk.addEntity(entityTag);
		}
	}

	@Override
	public TickContainerAccess<Block> getBlockTicks() {
		if (blockTicks == null) {
			blockTicks = new ShiftedTicks<>(base.getBlockTicks(), offsetY);
		}
		return blockTicks;
	}

	@Override
	public TickContainerAccess<Fluid> getFluidTicks() {
		if (fluidTicks == null) {
			fluidTicks = new ShiftedTicks<>(base.getFluidTicks(), offsetY);
		}
		return fluidTicks;
	}

	@Override
	public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
		CarvingMask mask = getCarvingMask(step);
		if (mask == null) {
			mask = new ShiftedCarvingMask(((ProtoChunk) base).getOrCreateCarvingMask(step), offsetY);
			setCarvingMask(step, mask);
		}
		return mask;
	}

	@Override
	public @Nullable StructureStart getStartForStructure(Structure structure) {
		return structureMode ? base.getStartForStructure(structure) : null;
	}

	@Override
	public void setStartForStructure(Structure structure, StructureStart structureStart) {
		if (!structureMode) {
			return;
		}
		// lift the pieces by the band offset before storing the start in the column
		List<StructurePiece> pieces = new ArrayList<>(structureStart.getPieces());
		for (StructurePiece piece : pieces) {
			piece.move(0, offsetY, 0);
		}
		base.setStartForStructure(structure, new StructureStart(structureStart.getStructure(),
				structureStart.getChunkPos(), structureStart.getReferences(), new PiecesContainer(pieces)));
	}

	@Override
	public Map<Structure, StructureStart> getAllStarts() {
		return structureMode ? base.getAllStarts() : Map.of();
	}

	@Override
	public void setAllStarts(Map<Structure, StructureStart> structureStarts) {
		// bulk replacement is ignored
	}

	@Override
	public LongSet getReferencesForStructure(Structure structure) {
		return base.getReferencesForStructure(structure);
	}

	@Override
	public void addReferenceForStructure(Structure structure, long reference) {
		// references are packed column positions — valid for every band column
		base.addReferenceForStructure(structure, reference);
	}

	@Override
	public Map<Structure, LongSet> getAllReferences() {
		return base.getAllReferences();
	}

	@Override
	public void setAllReferences(Map<Structure, LongSet> structureReferencesMap) {
		// see setAllStarts
	}

	/**
	 * The view is never reported as unsaved; the base records its own changes.
	 */
	@Override
	public boolean isUnsaved() {
		return false;
	}

	@Override
	public void setUnsaved(boolean unsaved) {
		// the view itself is never marked unsaved
	}

	@Override
	public ChunkPos getPos() {
		return base.getPos();
	}

	/**
	 * Its own storage is an empty array and is never used: every call goes to the base mask with y
	 * + offsetY, the extra mask is tested with band-local y, and streamed positions are shifted
	 * back down. toArray returns the base's array in column coordinates.
	 */
	private static final class ShiftedCarvingMask extends CarvingMask {
		private final CarvingMask base;
		private final int offsetY;

		ShiftedCarvingMask(CarvingMask base, int offsetY) {
			super(new long[0], 0);
			this.base = base;
			this.offsetY = offsetY;
		}

		@Override
		public void set(int x, int y, int z) {
			base.set(x, y + offsetY, z);
		}

		@Override
		public boolean get(int x, int y, int z) {
			return base.get(x, y + offsetY, z);
		}

		@Override
		public void setAdditionalMask(Mask additionalMask) {
			base.setAdditionalMask((x, y, z) -> additionalMask.test(x, y - offsetY, z));
		}

		@Override
		public Stream<BlockPos> stream(ChunkPos chunkPos) {
			return base.stream(chunkPos).map(pos -> pos.below(offsetY));
		}

		@Override
		public long[] toArray() {
			return base.toArray();
		}
	}

	/**
	 * Scheduling stores a new tick with the position raised by offsetY and the other fields
	 * unchanged; count() is the base container's total, not a count for this band.
	 */
	private static final class ShiftedTicks<T> implements TickContainerAccess<T> {
		private final TickContainerAccess<T> base;
		private final int offsetY;

		ShiftedTicks(TickContainerAccess<T> base, int offsetY) {
			this.base = base;
			this.offsetY = offsetY;
		}

		@Override
		public void schedule(ScheduledTick<T> orderedTick) {
			base.schedule(new ScheduledTick<>(orderedTick.type(), orderedTick.pos().above(offsetY),
					orderedTick.triggerTick(), orderedTick.priority(), orderedTick.subTickOrder()));
		}

		@Override
		public boolean hasScheduledTick(BlockPos pos, T type) {
			return base.hasScheduledTick(pos.above(offsetY), type);
		}

		@Override
		public int count() {
			return base.count();
		}
	}
}
