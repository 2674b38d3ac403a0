package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.ISkyLightSourcesExt;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.mixin.core.chunk.HeightmapAccessor;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.light.CubeLightBatch;
import dev.galvimex.bettercubicchunks.server.storage.CubeSerializer;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntComparators;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.jetbrains.annotations.Nullable;

/**
 * Applies a cube's contributions to a live column: generated deltas via {@link #applyDelta} and stored cubes via
 * {@link #applyLoaded}. Both paths install sections, raise heightmaps and occlusion, queue light checks and hand
 * over post-processing, block entities and ticks.
 */
public final class CubeApplier {
	/** The heightmaps kept up to date per changed block by {@link #applyDiff}. */
	private static final Heightmap.Types[] LIVE_HEIGHTMAPS = {
			Heightmap.Types.MOTION_BLOCKING,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			Heightmap.Types.OCEAN_FLOOR,
			Heightmap.Types.WORLD_SURFACE
	};

	/** Every heightmap type; walked by the whole-section raise and the eviction lowering. */
	private static final Heightmap.Types[] HEIGHTMAP_TYPES = Heightmap.Types.values();

	private final ServerLevel level;
	private final ThreadedLevelLightEngine lightEngine;
	/** Null when the level's generator is not a cube world; every cube is then treated as up-facing. */
	@Nullable
	private final CubeWorldGenerator cubeWorld;

	/** Count of side-face cubes that started dark this session; every 500th is logged. */
	private static int sideCubesStartedDark;

	public CubeApplier(ServerLevel level) {
		this.level = level;
		this.lightEngine = level.getChunkSource().getLightEngine();
		// Any other generator leaves cubeWorld null.
		this.cubeWorld = level.getChunkSource().getGenerator() instanceof CubeWorldGenerator w ? w : null;
	}

	/**
	 * Merges one cube's result into the column: sections first, then the sky-source refresh for every replaced
	 * section, then post-processing, block entities, ticks and entities. {@code centerReplace} is accepted but not
	 * consulted here.
	 */
	public void applyDelta(ChunkAccess column, CubeGenResult.ColumnDelta delta, boolean centerReplace) {
		ICubicColumn cub = (ICubicColumn) column;
		CubicColumnState state = cub.bcc$state();
		// A column without cubic state ignores the whole delta.
		if (state == null) {
			return;
		}
		CubeLightBatch light = new CubeLightBatch();
		ChunkPos cpos = column.getPos();
		IntArrayList lightChanged = null;

		for (Int2ObjectMap.Entry<CubeGenResult.SectionDelta> e : delta.sections.int2ObjectEntrySet()) {
			int idx = e.getIntKey();
			int sy = state.sectionYOfIndex(idx);
			CubeGenResult.SectionDelta sd = e.getValue();
			if (sd instanceof CubeGenResult.Replace replace) {
				// Sky sources are refreshed for all replaced sections together once the loop is done.
				if (installSection(column, state, idx, replace.section(), light, false)) {
					if (lightChanged == null) {
						lightChanged = new IntArrayList(4);
					}
					lightChanged.add(idx);
				}
				// Runs for every replaced section, including those for which installSection
				// returned false.
				collectLightChecksForNewSection(column, state, idx, light);
			} else if (sd instanceof CubeGenResult.Diff diff) {
				applyDiff(column, state, idx, sy, diff, light);
			}
			// Marked dirty whatever the delta's kind, even when it is neither a replace nor a
			// diff.
			state.markDirty(idx);
		}

		if (lightChanged != null) {
			// Top-down: highest section index first.
			lightChanged.sort(IntComparators.OPPOSITE_COMPARATOR);
			ISkyLightSourcesExt sources = (ISkyLightSourcesExt) column.getSkyLightSources();
			for (int i = 0; i < lightChanged.size(); i++) {
				sources.bcc$sectionChanged(column, lightChanged.getInt(i));
			}
			// Only now is the whole column raised, so the lowering sees every replaced section.
			lowerStaleOcclusion(column, state, light);
		}

		for (Int2ObjectMap.Entry<ShortList> pe : delta.postProcessing.int2ObjectEntrySet()) {
			for (short pos : pe.getValue()) {
				// Post-process entries are keyed by section index.
				column.addPackedPostProcess(pos, pe.getIntKey());
			}
		}

		applyBlockEntities(column, delta.blockEntities);
		applyTicks(column, delta.blockTicks, delta.fluidTicks);
		applyEntities(column, delta.entities);

		column.setUnsaved(true);

		// One flush at the end, so every check queued for this delta goes to the engine together.
		light.flush(lightEngine, cpos);
	}

	/**
	 * Installs one section into the live column with its own light batch, flushed right away.
	 */
	public void installSection(ChunkAccess column, CubicColumnState state, int index, @Nullable LevelChunkSection section) {
		CubeLightBatch light = new CubeLightBatch();
		installSection(column, state, index, section, light);
		light.flush(lightEngine, column.getPos());
	}

	/**
	 * Installs one section and refreshes the column's sky sources for it.
	 */
	public void installSection(ChunkAccess column, CubicColumnState state, int index, @Nullable LevelChunkSection section, CubeLightBatch light) {
		installSection(column, state, index, section, light, true);
	}

	/**
	 * Swaps the section in (a null section dematerializes the slot), raises heightmaps and occlusion from a
	 * non-empty result and records an emptiness transition in the light batch. Returns true when the section was
	 * or is now non-empty, i.e. when the sky sources need a refresh; {@code refreshSkySources} does that refresh here.
	 */
	private boolean installSection(ChunkAccess column, CubicColumnState state, int index, @Nullable LevelChunkSection section, CubeLightBatch light, boolean refreshSkySources) {
		ICubicColumn cub = (ICubicColumn) column;
		// A sentinel slot counts as no old section, so it is treated as empty.
		LevelChunkSection old = cub.bcc$isSentinel(index) ? null : column.getSections()[index];
		boolean wasEmpty = old == null || old.hasOnlyAir();
		if (section != null && !section.hasOnlyAir()) {
			cub.bcc$installSection(index, section);
		} else if (section != null && !cub.bcc$isSentinel(index)) {
			cub.bcc$installSection(index, section);
		} else if (section != null) {
			cub.bcc$installSection(index, section);
		} else {
			// No section: the slot is cleared back to a sentinel.
			cub.bcc$dematerialize(index);
		}
		// Read back from the slot, not from the argument, so a dematerialized slot is measured
		// through whatever the slot now holds.
		boolean nonEmpty = !column.getSections()[index].hasOnlyAir();

		int sectionY = state.sectionYOfIndex(index);
		if (nonEmpty) {
			raiseHeightmapsFromSection(column, index, sectionY);
			raiseOcclusionFromSection(column, state, index, sectionY);
		}
		// Only a status transition needs a batch visit.
		if (wasEmpty != !nonEmpty) {
			// The flag passed is "empty now".
			light.sectionStatus(sectionY, !nonEmpty);
		}
		// True unless the slot was empty before and after; an empty-to-empty swap cannot move a
		// sky source, so it alone skips the refresh.
		boolean skyChanged = !wasEmpty || nonEmpty;
		if (refreshSkySources && skyChanged) {
			((ISkyLightSourcesExt) column.getSkyLightSources()).bcc$sectionChanged(column, index);
		}
		return skyChanged;
	}

	/** Lowers each position's occlusion height toward the loaded sky source when the loaded extent no longer
	 *  reaches it, and queues a light check just below the old height. */
	private static void lowerStaleOcclusion(ChunkAccess column, CubicColumnState state, CubeLightBatch light) {
		ISkyLightSourcesExt sources = (ISkyLightSourcesExt) column.getSkyLightSources();
		int minX = column.getPos().getMinBlockX();
		int minZ = column.getPos().getMinBlockZ();
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				int occlusion = state.occlusionHeight(dx, dz);
				// MIN_VALUE means no occlusion height is recorded for this position.
				if (occlusion == Integer.MIN_VALUE) continue;
				int source = sources.bcc$loadedSourceY(dx, dz);
				// Only positions whose loaded sky source sits below the recorded occlusion can be
				// lowered. With occlusion 70 and source 40, the check lands at y 69.
				if (source < occlusion) {
					int target = state.lowestSafeOcclusion(source, occlusion);
					if (target < occlusion) {
						state.setOcclusion(dx, dz, target);
						light.check(BlockPos.asLong(minX + dx, occlusion - 1, minZ + dz));
					}
				}
			}
		}
	}

	/** Writes each changed position into the section and patches the live heightmaps, sky sources, light checks,
	 *  removed block entities and occlusion per changed block. Occlusion is only ever raised here. */
	private void applyDiff(ChunkAccess column, CubicColumnState state, int index, int sectionY, CubeGenResult.Diff diff, CubeLightBatch light) {
		ICubicColumn cub = (ICubicColumn) column;
		// Materializes the slot if needed, so emptiness is taken after that and compared after the
		// edits.
		LevelChunkSection section = cub.bcc$materialize(index);
		boolean wasEmpty = section.hasOnlyAir();

		ChunkPos pos = column.getPos();
		int minBlockX = pos.getMinBlockX();
		int minBlockZ = pos.getMinBlockZ();
		// Section Y to block Y: section -4 starts at block -64.
		int minBlockY = sectionY << 4;
		ShortList positions = diff.positions();
		BlockState[] states = diff.states();
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < positions.size(); i++) {
			short packed = positions.getShort(i);
			int dx = SectionPos.sectionRelativeX(packed);
			int dy = SectionPos.sectionRelativeY(packed);
			int dz = SectionPos.sectionRelativeZ(packed);
			BlockState newState = states[i];
			// The last argument turns off the container lock.
			BlockState cur = section.setBlockState(dx, dy, dz, newState, false);
			// Block states are canonical instances, so an identical reference means nothing
			// changed and every update below is skipped.
			if (cur == newState) continue;
			int y = minBlockY + dy;
			mpos.set(minBlockX + dx, y, minBlockZ + dz);
			for (Heightmap.Types type : LIVE_HEIGHTMAPS) {
				// Heightmaps that are not primed are left alone.
				if (column.hasPrimedHeightmap(type)) {
					column.getOrCreateHeightmapUnprimed(type).update(dx, y, dz, newState);
				}
			}
			// Sky sources and light are touched only when the old and new states differ in light
			// behaviour.
			if (LightEngine.hasDifferentLightProperties(column, mpos, cur, newState)) {
				column.getSkyLightSources().update(column, dx, y, dz);
				light.check(mpos.asLong());
			}
			if (cur.hasBlockEntity() && !newState.hasBlockEntity()) {
				// The edit destroyed this cell's block entity: take it out of the column and the pending queue.
				BlockPos removed = mpos.immutable();
				column.removeBlockEntity(removed);
				cub.bcc$dropPendingBlockEntity(removed);
			}
			// Incremental occlusion up, never down.
			if (newState.getLightBlock(column, mpos) != 0) {
				state.raiseOcclusion(dx, y, dz);
			}
		}
		if (wasEmpty != section.hasOnlyAir()) {
			light.sectionStatus(sectionY, section.hasOnlyAir());
		}
	}

	/** Queues the light checks for a freshly installed section. Up-facing cubes check their top layer; side-face
	 *  cubes start with an empty sky layer and check the face their frame's normal points to. Emitters and cells
	 *  with stored block light are checked in both cases. */
	private void collectLightChecksForNewSection(ChunkAccess column, CubicColumnState state, int index, CubeLightBatch light) {
		LevelChunkSection section = column.getSections()[index];
		ChunkPos pos = column.getPos();
		int sectionY = state.sectionYOfIndex(index);
		int minX = pos.getMinBlockX();
		int minY = sectionY << 4;
		int minZ = pos.getMinBlockZ();
		// The frame is taken at the section's centre block, minimum corner plus 8 on each axis.
		CubeFrame face = cubeWorld == null ? CubeFrame.UP : CubeFrame.ofBlock(minX + 8, minY + 8, minZ + 8);
		// An empty up-facing section needs no checks at all, emitter scan included; an empty
		// side-face section still gets its face checks.
		if (section.hasOnlyAir() && face == CubeFrame.UP) {
			return;
		}
		if (face == CubeFrame.UP) {
			int topY = minY + 15;
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					light.check(BlockPos.asLong(minX + dx, topY, minZ + dz));
				}
			}
		} else {
			if (!section.hasOnlyAir()) {
				// A fresh DataLayer is all zeros, so a non-empty side-face cube starts with no sky
				// light.
				lightEngine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, sectionY), new DataLayer());
			}
			Direction normal = face.normal();
			// Logs the 1st, 501st, 1001st and so on.
			if (++sideCubesStartedDark % 500 == 1) {
				BetterCubicChunks.LOGGER.info("Side-face cube {} of this session started dark, checked along {} (section {} {} {})",
						sideCubesStartedDark, normal, pos.x, sectionY, pos.z);
			}
			// On the X axis, a runs over y and b over z; the positive side uses the far layer,
			// index 15.
			boolean positive = normal.getAxisDirection() == Direction.AxisDirection.POSITIVE;
			for (int a = 0; a < 16; a++) {
				for (int b = 0; b < 16; b++) {
					long packed = switch (normal.getAxis()) {
						case X -> BlockPos.asLong(positive ? minX + 15 : minX, minY + a, minZ + b);
						case Y -> BlockPos.asLong(minX + a, positive ? minY + 15 : minY, minZ + b);
						case Z -> BlockPos.asLong(minX + a, minY + b, positive ? minZ + 15 : minZ);
					};
					light.check(packed);
				}
			}
		}
		LayerLightEventListener blockLight = lightEngine.getLayerListener(LightLayer.BLOCK);
		// The palette test can say yes for states no cell holds any more, so each cell is tested
		// again below.
		boolean anyEmitter = section.maybeHas(s -> s.getLightEmission() != 0);
		DataLayer storedBlockLight = blockLight.getDataLayerData(SectionPos.of(pos, sectionY));
		boolean anyStoredLight = storedBlockLight != null && !storedBlockLight.isEmpty();
		// Neither emitters nor stored block light: the per-cell scan is skipped.
		if (!anyEmitter && !anyStoredLight) {
			return;
		}
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		for (int dy = 0; dy < 16; dy++) {
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					BlockState s = section.getBlockState(dx, dy, dz);
					// Air cells are never checked, even when they hold stored block light.
					if (s.isAir()) continue;
					mpos.set(minX + dx, minY + dy, minZ + dz);
					if (anyEmitter && s.getLightEmission() != 0
							|| anyStoredLight && blockLight.getLightValue(mpos) != 0) {
						light.check(mpos.asLong());
					}
				}
			}
		}
	}

	/** Queues light checks that repair the section's sky light; returns false when nothing needed a check. */
	public boolean queueSkyLightRepair(LevelChunk column, CubicColumnState state, int index, boolean asNew) {
		CubeLightBatch light = new CubeLightBatch();
		// Order matters: new-section checks, then occlusion lowering, then the sky scan, all into
		// one batch.
		if (asNew) {
			collectLightChecksForNewSection(column, state, index, light);
		}
		lowerStaleOcclusion(column, state, light);
		scanSkyLight(column, state, index, light);
		// Nothing is flushed when no check was queued.
		if (light.isEmpty()) {
			return false;
		}
		light.flush(lightEngine, column.getPos());
		return true;
	}

	public boolean queueSkyLightRepair(LevelChunk column, CubicColumnState state, int index) {
		return queueSkyLightRepair(column, state, index, false);
	}

	/** Checks every lit cell below the column's lowest sky source: full-bright cells, cells inside solid blocks and
	 *  cells no brighter neighbour holds up all get a light check. Side-face cubes are skipped. */
	private void scanSkyLight(LevelChunk column, CubicColumnState state, int index, CubeLightBatch light) {
		ChunkPos pos = column.getPos();
		int sectionY = state.sectionYOfIndex(index);
		// Side-face cubes are not scanned.
		if (cubeWorld != null && CubeFrame.ofBlock(pos.getMinBlockX() + 8, (sectionY << 4) + 8, pos.getMinBlockZ() + 8)
				!= CubeFrame.UP) {
			return;
		}
		DataLayer sky = lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(pos, sectionY));
		// A missing layer or one known to be all zero has nothing to repair.
		if (sky == null || sky.isDefinitelyFilledWith(0)) {
			return;
		}
		LevelChunkSection section = ((ICubicColumn) column).bcc$isSentinel(index) ? null : column.getSections()[index];
		boolean hasBlocks = section != null && !section.hasOnlyAir();
		ChunkSkyLightSources sources = column.getSkyLightSources();
		LayerLightEventListener listener = lightEngine.getLayerListener(LightLayer.SKY);
		// Neighbour layers in heldUp's order: below, above, north, south, west, east.
		DataLayer[] faces = {
				listener.getDataLayerData(SectionPos.of(pos.x, sectionY - 1, pos.z)),
				listener.getDataLayerData(SectionPos.of(pos.x, sectionY + 1, pos.z)),
				listener.getDataLayerData(SectionPos.of(pos.x, sectionY, pos.z - 1)),
				listener.getDataLayerData(SectionPos.of(pos.x, sectionY, pos.z + 1)),
				listener.getDataLayerData(SectionPos.of(pos.x - 1, sectionY, pos.z)),
				listener.getDataLayerData(SectionPos.of(pos.x + 1, sectionY, pos.z))
		};
		int minY = sectionY << 4;
		int minX = pos.getMinBlockX();
		int minZ = pos.getMinBlockZ();
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		int bright = 0;
		int opaque = 0;
		int orphan = 0;
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				int source = sources.getLowestSourceY(dx, dz);
				// Cells under the lowest source. With source 70 and minY 64, dy runs from 0 to 5;
				// a source at or below minY gives none, and one at minY + 16 or higher gives all
				// 16.
				int below = source <= minY ? 0 : Math.min(16, source - minY);
				for (int dy = 0; dy < below; dy++) {
					int value = sky.get(dx, dy, dz);
					if (value == 0) continue;
					// Full brightness below the lowest source counts as bright.
					if (value == 15) {
						bright++;
					} else if (hasBlocks && isSolid(section, column, mpos.set(minX + dx, minY + dy, minZ + dz), dx, dy, dz)) {
						opaque++;
					} else {
						// A cell a brighter neighbour holds up is left alone and not checked.
						if (heldUp(sky, faces, dx, dy, dz, value)) continue;
						orphan++;
					}
					light.check(BlockPos.asLong(minX + dx, minY + dy, minZ + dz));
				}
			}
		}
		// Stats are only counted when at least one cell was checked.
		if (bright + opaque + orphan > 0) {
			CubicStats.LIGHT_REPAIRS.incrementAndGet();
			CubicStats.LIGHT_REPAIR_BRIGHT.addAndGet(bright);
			CubicStats.LIGHT_REPAIR_OPAQUE.addAndGet(opaque);
			CubicStats.LIGHT_REPAIR_ORPHAN.addAndGet(orphan);
		}
	}

	private static boolean isSolid(LevelChunkSection section, ChunkAccess column, BlockPos pos, int x, int y, int z) {
		BlockState block = section.getBlockState(x, y, z);
		return !block.isAir() && block.getLightBlock(column, pos) >= 15;
	}

	/** True when a neighbouring cell holds at least {@code value + 1}; a missing neighbour layer counts as 15. */
	private static boolean heldUp(DataLayer sky, DataLayer[] faces, int x, int y, int z, int value) {
		// A cell of 9 needs a neighbour of at least 10. At the section's edge the neighbour
		// layer's opposite face is read, so an edge cell next to a missing layer is always held
		// up.
		int need = value + 1;
		return (y > 0 ? sky.get(x, y - 1, z) : faces[0] == null ? 15 : faces[0].get(x, 15, z)) >= need
				|| (y < 15 ? sky.get(x, y + 1, z) : faces[1] == null ? 15 : faces[1].get(x, 0, z)) >= need
				|| (z > 0 ? sky.get(x, y, z - 1) : faces[2] == null ? 15 : faces[2].get(x, y, 15)) >= need
				|| (z < 15 ? sky.get(x, y, z + 1) : faces[3] == null ? 15 : faces[3].get(x, y, 0)) >= need
				|| (x > 0 ? sky.get(x - 1, y, z) : faces[4] == null ? 15 : faces[4].get(15, y, z)) >= need
				|| (x < 15 ? sky.get(x + 1, y, z) : faces[5] == null ? 15 : faces[5].get(0, y, z)) >= need;
	}

	/** Zeroes stored sky light inside fully opaque blocks below the column's lowest sky source. */
	private static void clearLightInsideSolidBlocks(ChunkAccess column, @Nullable LevelChunkSection section, int sectionY, DataLayer sky) {
		// Only non-empty sections with some sky light can have cells to clear.
		if (section == null || section.hasOnlyAir() || sky.isDefinitelyFilledWith(0)) {
			return;
		}
		ChunkSkyLightSources sources = column.getSkyLightSources();
		int minY = sectionY << 4;
		int minX = column.getPos().getMinBlockX();
		int minZ = column.getPos().getMinBlockZ();
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		int cleared = 0;
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				int source = sources.getLowestSourceY(dx, dz);
				int below = source <= minY ? 0 : Math.min(16, source - minY);
				for (int dy = 0; dy < below; dy++) {
					if (sky.get(dx, dy, dz) == 0) continue;
					BlockState block = section.getBlockState(dx, dy, dz);
					if (!block.isAir()
							&& block.getLightBlock(column, mpos.set(minX + dx, minY + dy, minZ + dz)) >= 15) {
						// Writes into the layer the caller then queues, so the engine receives the
						// cleared values.
						sky.set(dx, dy, dz, 0);
						cleared++;
					}
				}
			}
		}
		if (cleared > 0) {
			CubicStats.LIGHT_CLEARED_ON_LOAD.addAndGet(cleared);
		}
	}

	/** True when every position's lowest sky source lies above the section's top block. */
	private static boolean belowAllSkySources(ChunkAccess column, int sectionY) {
		ChunkSkyLightSources sources = column.getSkyLightSources();
		int topY = (sectionY << 4) + 15;
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				// A source at or below the top block makes the whole answer false.
				if (sources.getLowestSourceY(dx, dz) <= topY) {
					return false;
				}
			}
		}
		return true;
	}

	/** Raises every primed heightmap to the highest matching block of the section, never lowering one. */
	public static void raiseHeightmapsFromSection(ChunkAccess column, int index, int sectionY) {
		LevelChunkSection section = column.getSections()[index];
		if (section.hasOnlyAir()) {
			return;
		}
		int minY = sectionY << 4;
		// Heights are first-available values, one above the block, so this section can raise a map
		// at most to minY + 16.
		int top = minY + 16;
		Heightmap.Types[] types = HEIGHTMAP_TYPES;
		Heightmap[] maps = new Heightmap[types.length];
		@SuppressWarnings("unchecked")
		Predicate<BlockState>[] opaque = new Predicate[types.length];
		int count = 0;
		for (Heightmap.Types type : types) {
			if (column.hasPrimedHeightmap(type)) {
				maps[count] = column.getOrCreateHeightmapUnprimed(type);
				opaque[count] = type.isOpaque();
				count++;
			}
		}
		if (count == 0) {
			return;
		}
		int[] current = new int[count];
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				// Bit m set: heightmap m may still be raised at this position.
				int open = 0;
				int floor = top;
				for (int m = 0; m < count; m++) {
					int height = maps[m].getFirstAvailable(dx, dz);
					current[m] = height;
					// A map already at or above this section's top cannot be raised here and stays
					// closed.
					if (height < top) {
						open |= 1 << m;
						floor = Math.min(floor, height);
					}
				}
				// Stops once dy can no longer beat the lowest open map: with minY 64 and open
				// heights 66 and 70 the floor is 66, so dy runs from 15 down to 2.
				for (int dy = 15; dy >= 0 && open != 0 && minY + dy + 1 > floor; dy--) {
					BlockState state = section.getBlockState(dx, dy, dz);
					if (state.isAir()) continue;
					int height = minY + dy + 1;
					for (int m = 0; m < count; m++) {
						int bit = 1 << m;
						if ((open & bit) == 0) continue;
						// The first block not above the current height closes the map, since
						// blocks further down cannot beat it either.
						if (height <= current[m]) {
							open &= ~bit;
						} else if (opaque[m].test(state)) {
							((HeightmapAccessor) maps[m]).bcc$setHeight(dx, dz, height);
							open &= ~bit;
						}
					}
				}
			}
		}
	}

	/** Recomputes heightmap entries whose top lay in the evicted index range from the materialized sections below
	 *  it, falling back to the column's minimum build height. */
	public static void lowerHeightmapsAfterEviction(ChunkAccess column, CubicColumnState state, int lowIndex, int highIndex) {
		int lowY = state.sectionYOfIndex(lowIndex) << 4;
		int highY = (state.sectionYOfIndex(highIndex) << 4) + 15;
		int minBuild = column.getMinBuildHeight();
		LevelChunkSection[] sections = column.getSections();
		// Non-empty materialized sections below the range, highest first.
		IntArrayList below = new IntArrayList();
		// Collected highest first, so the first hit in the search below is the highest block.
		for (int idx = lowIndex - 1; idx >= 0; idx--) {
			if (state.isMaterialized(idx) && !sections[idx].hasOnlyAir()) {
				below.add(idx);
			}
		}
		for (Heightmap.Types type : HEIGHTMAP_TYPES) {
			if (!column.hasPrimedHeightmap(type)) continue;
			Heightmap map = column.getOrCreateHeightmapUnprimed(type);
			Predicate<BlockState> opaque = type.isOpaque();
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					// Top block Y of this entry, one below the first-available height.
					int top = map.getFirstAvailable(dx, dz) - 1;
					// Only entries whose top block lay in the evicted range are recomputed.
					if (top < lowY || top > highY) continue;
					// Falls back to the minimum build height when no matching block is found
					// below.
					int found = minBuild;
					search:
					for (int i = 0; i < below.size(); i++) {
						int idx = below.getInt(i);
						LevelChunkSection section = sections[idx];
						int minY = state.sectionYOfIndex(idx) << 4;
						for (int dy = 15; dy >= 0; dy--) {
							BlockState s = section.getBlockState(dx, dy, dz);
							if (!s.isAir() && opaque.test(s)) {
								found = minY + dy + 1;
								break search;
							}
						}
					}
					((HeightmapAccessor) map).bcc$setHeight(dx, dz, found);
				}
			}
		}
	}

	/** Raises the occlusion height to the highest light-blocking block of the section, per position. */
	public static void raiseOcclusionFromSection(ChunkAccess column, CubicColumnState state, int index, int sectionY) {
		LevelChunkSection section = column.getSections()[index];
		if (section.hasOnlyAir()) {
			return;
		}
		int minY = sectionY << 4;
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		int minX = column.getPos().getMinBlockX();
		int minZ = column.getPos().getMinBlockZ();
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				// Positions already occluded above this section's top are skipped.
				if (state.occlusionHeight(dx, dz) > minY + 16) continue;
				for (int dy = 15; dy >= 0; dy--) {
					BlockState s = section.getBlockState(dx, dy, dz);
					if (s.isAir()) continue;
					mpos.set(minX + dx, minY + dy, minZ + dz);
					if (s.getLightBlock(column, mpos) != 0) {
						// Raised at the topmost light-blocking block only, then the column of
						// cells is left.
						state.raiseOcclusion(dx, minY + dy, dz);
						break;
					}
				}
			}
		}
	}

	private void applyBlockEntities(ChunkAccess column, List<CompoundTag> tags) {
		if (tags.isEmpty()) {
			return;
		}
		for (CompoundTag tag : tags) {
			BlockPos pos = BlockEntity.getPosFromTag(tag);
			// Tags whose block no longer takes a block entity are dropped.
			if (!column.getBlockState(pos).hasBlockEntity()) {
				continue;
			}
			if (column instanceof LevelChunk chunk) {
				// A live chunk creates the block entity right away instead of leaving it pending.
				chunk.removeBlockEntity(pos);
				chunk.setBlockEntityNbt(tag);
				chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
				((ICubicColumn) chunk).bcc$dropPendingBlockEntity(pos);
				continue;
			}
			column.setBlockEntityNbt(tag);
		}
	}

	private void applyTicks(ChunkAccess column, List<SavedTick<Block>> blockTicks, List<SavedTick<Fluid>> fluidTicks) {
		if (blockTicks.isEmpty() && fluidTicks.isEmpty()) {
			return;
		}
		// Saved delays are made absolute against one game time; each tick takes its own sub-tick
		// number.
		long gameTime = level.getGameTime();
		// Tick containers of any other kind receive no ticks.
		if (column.getBlockTicks() instanceof LevelChunkTicks<Block> ticks) {
			for (SavedTick<Block> tick : blockTicks) {
				ticks.schedule(tick.unpack(gameTime, level.nextSubTickCount()));
			}
		} else if (column.getBlockTicks() instanceof ProtoChunkTicks<Block> ticks) {
			for (SavedTick<Block> tick : blockTicks) {
				ticks.schedule(tick.unpack(gameTime, level.nextSubTickCount()));
			}
		}
		if (column.getFluidTicks() instanceof LevelChunkTicks<Fluid> ticks) {
			for (SavedTick<Fluid> tick : fluidTicks) {
				ticks.schedule(tick.unpack(gameTime, level.nextSubTickCount()));
			}
		} else if (column.getFluidTicks() instanceof ProtoChunkTicks<Fluid> ticks) {
			for (SavedTick<Fluid> tick : fluidTicks) {
				ticks.schedule(tick.unpack(gameTime, level.nextSubTickCount()));
			}
		}
	}

	private void applyEntities(ChunkAccess column, List<CompoundTag> entities) {
		if (entities.isEmpty()) {
			return;
		}
		// A proto chunk keeps entity tags for later; an imposter or a live chunk has its entities
		// loaded into the level now.
		if (column instanceof ProtoChunk proto && !(column instanceof ImposterProtoChunk)) {
			for (CompoundTag tag : entities) {
				proto.addEntity(tag);
			}
			return;
		}
		level.addWorldGenChunkEntities(EntityType.loadEntitiesRecursive(new ArrayList<>(entities), level));
	}

	public boolean hasPostProcessing(LevelChunk chunk, int index) {
		ShortList list = chunk.getPostProcessing()[index];
		// A missing list and an empty one both mean nothing is pending.
		return list != null && !list.isEmpty();
	}

	/** Runs the deferred fluid ticks and neighbour-shape updates queued for one section, then clears the queue. */
	public void postProcessCube(LevelChunk chunk, int index) {
		ShortList list = chunk.getPostProcessing()[index];
		if (list == null || list.isEmpty()) {
			return;
		}
		ChunkPos pos = chunk.getPos();
		int sectionY = chunk.getSectionYFromSectionIndex(index);
		// Iterates a copy; anything appended to the list during the loop is discarded by the clear
		// below.
		for (short packed : list.toShortArray()) {
			BlockPos blockPos = ProtoChunk.unpackOffsetCoordinates(packed, sectionY, pos);
			BlockState state = chunk.getBlockState(blockPos);
			FluidState fluid = state.getFluidState();
			if (!fluid.isEmpty()) {
				fluid.tick(level, blockPos);
			}
			// Liquid blocks only get the fluid tick, not the shape update.
			if (!(state.getBlock() instanceof LiquidBlock)) {
				BlockState updated = Block.updateFromNeighbourShapes(state, level, blockPos);
				// 20 = UPDATE_INVISIBLE | UPDATE_KNOWN_SHAPE
				level.setBlock(blockPos, updated, 20);
			}
		}
		list.clear();
	}

	/** Reconstructs a stored cube in the column: section, stored light layers (or fresh light checks when the cube
	 *  was stored before lighting), post-processing, block entities, ticks and status. */
	public void applyLoaded(ChunkAccess column, int index, CubeSerializer.CubeData data) {
		ICubicColumn cub = (ICubicColumn) column;
		CubicColumnState state = cub.bcc$state();
		if (state == null) {
			return;
		}
		int sectionY = state.sectionYOfIndex(index);
		SectionPos sectionPos = SectionPos.of(column.getPos(), sectionY);
		boolean lit = data.status().isOrAfter(CubeStatus.LIT);
		CubeLightBatch light = new CubeLightBatch();
		// Installed before the light layers so the sky sources already reflect this section when
		// belowAllSkySources reads them.
		installSection(column, state, index, data.section(), light);
		// Stored sky light wins. Without it, a lit, non-empty section lying wholly below every sky
		// source gets an all-zero layer.
		if (lit && data.skyLight() != null) {
			DataLayer sky = new DataLayer(data.skyLight());
			clearLightInsideSolidBlocks(column, data.section(), sectionY, sky);
			lightEngine.queueSectionData(LightLayer.SKY, sectionPos, sky);
		} else if (lit && data.section() != null && !data.section().hasOnlyAir() && belowAllSkySources(column, sectionY)) {
			lightEngine.queueSectionData(LightLayer.SKY, sectionPos, new DataLayer());
		}
		if (lit && data.blockLight() != null) {
			lightEngine.queueSectionData(LightLayer.BLOCK, sectionPos, new DataLayer(data.blockLight()));
		}
		// Cubes stored before lighting get fresh checks instead of stored layers.
		if (!lit) {
			collectLightChecksForNewSection(column, state, index, light);
		}
		// Flushed before post-processing, block entities and ticks are handed over.
		light.flush(lightEngine, column.getPos());
		for (short packed : data.postProcessing()) {
			column.addPackedPostProcess(packed, index);
		}
		applyBlockEntities(column, data.blockEntities());
		applyTicks(column, data.blockTicks(), data.fluidTicks());
		state.setStatus(index, data.status());
		state.markGenerated(index);
		CubicStats.CUBES_LOADED.incrementAndGet();
	}
}
