package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenResult;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {

	/** Whether LOD source areas are decorated; off with {@code -Dbcc.dhDecorate=false}. */
	private static final boolean DECORATE_LODS = !"false".equals(System.getProperty("bcc.dhDecorate"));
	/** Only the first decoration failure is logged. */
	private static final java.util.concurrent.atomic.AtomicBoolean DECORATE_FAILURE_LOGGED =
			new java.util.concurrent.atomic.AtomicBoolean();

	/** Ring of neighbouring chunks around a source area's own chunks, 0 to 2 ({@code bcc.dhSourceRing}, default 1). */
	private static final int SOURCE_RING = Math.max(0, Math.min(2,
			Integer.getInteger("bcc.dhSourceRing", 1)));
	private static final boolean SOURCE_CHUNKS_LOG = Boolean.getBoolean("bcc.dhSourceChunksLog");

	private final ServerLevel level;
	private final IDhApiLevelWrapper levelWrapper;
	private final CubeGenerator generator;
	private final Registry<Biome> biomes;
	private final Holder<Biome> defaultBiome;
	@Nullable private final LodSurfaceSource surfaceSource;
	/** Recently built source grids by detail level and position, least recently used evicted past 384. */
	private final Map<SurfaceKey, SourceGrid> sourceGrids = new LinkedHashMap<>(64, 0.75f, true) {
		// Eviction runs on insertion and drops the least recently accessed grid once there are
		// more than 384.
		@Override protected boolean removeEldestEntry(Map.Entry<SurfaceKey, SourceGrid> eldest) { return size() > 384; }
	};
	private final java.util.concurrent.atomic.AtomicLong cacheEpoch = new java.util.concurrent.atomic.AtomicLong();

	private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width) {
		/**
		 * The stride is 1 << detail blocks: detail 3 gives 8.
		 */
		int stride() { return 1 << detail; }
		int minBlockX() { return chunkMinX << 4; }
		int minBlockZ() { return chunkMinZ << 4; }
	}

	private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim, boolean rockBelow) {
		ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) { this(column, window, decorate, prelim, false); }

		/** Whether block height {@code y} lies inside the generated window. */
		boolean generated(int y) { return window != null && window.containsBlockY(y); }

		/** Whether {@code y} lies below the window of a column that has rock beneath it. */
		boolean rock(int y) { return rockBelow && window != null && y < window.getMinBuildHeight(); }

		@Nullable public CubeGenWindow window() { return window; }
	}

	private final java.util.concurrent.atomic.AtomicLong sourceChunkSections = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkDescribed = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkAreas = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkAreaChunks = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkTerrainNanos = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkDecorationNanos = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkEncodeNanos = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkPasses = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong sourceChunkLastLog = new java.util.concurrent.atomic.AtomicLong(java.lang.System.currentTimeMillis());
	/**
	 * Indexed by detail 0 to 7, and guarded by its own monitor.
	 */
	private final int[] sourceChunkSectionsByDetail = new int[8];

	/** Generated chunk columns of a square area, stored row by row. */
	private record SourceArea(ChunkColumn[] columns, int side, int chunkMinX, int chunkMinZ, long epoch) {
		/**
		 * Columns are stored row-major: index = dx + side * dz. Callers must keep the chunk inside
		 * the area, because this does no bounds check.
		 */
		ChunkColumn at(int chunkX, int chunkZ) { return columns[(chunkX - chunkMinX) + side * (chunkZ - chunkMinZ)]; }
	}

	/** Recently built source areas, least recently used evicted past 12. */
	private final Map<SurfaceKey, SourceArea> sourceAreas = new LinkedHashMap<>(16, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<SurfaceKey, SourceArea> eldest) { return size() > 12; }
	};
	/** Source areas being built, shared with callers asking for the same key meanwhile. */
	private final Map<SurfaceKey, CompletableFuture<SourceArea>> sourceAreasInTheMaking = new ConcurrentHashMap<>();

	private final AtomicLong aheadEpoch = new AtomicLong();

	/** Stands in for chunks outside a source area: it reports no sections. */
	private static final class OutsideColumn extends ProtoChunk {
		private static final LevelChunkSection[] NO_SECTIONS = new LevelChunkSection[0];
		OutsideColumn(ChunkPos pos, ServerLevel level, Registry<Biome> biomes) {
			super(pos, UpgradeData.EMPTY, CubicHeightAccessor.of(level, true), biomes, null);
		}
		/**
		 * Reporting no sections makes callers iterating the column see it as empty.
		 */
		@Override public LevelChunkSection[] getSections() { return NO_SECTIONS; }
		@Override public LevelChunkSection getSection(int index) {
			return sections[index];
		}
	}

	private record SurfaceKey(byte detail, int x, int z) {}

	/**
	 * A trunk shell block stands for the core block it is offset to: returns that core when it is
	 * generated, solid and not a shell itself, otherwise the shell state unchanged.
	 */
	private static BlockState unshelled(SourceArea area, LevelChunkSection[] raw, ProtoChunk chunk, BlockState state,
			int blockX, int y, int blockZ) {
		final int shell = TrunkShells.offset(state);
		// Integer.MIN_VALUE marks a state that is not a trunk shell.
		if (shell == Integer.MIN_VALUE) return state;
		final int coreX = blockX + TrunkShells.dx(shell), coreZ = blockZ + TrunkShells.dz(shell);
		ProtoChunk coreChunk = chunk;
		LevelChunkSection[] coreRaw = raw;
		if (coreX >> 4 != chunk.getPos().x || coreZ >> 4 != chunk.getPos().z) {
			final int chunkX = coreX >> 4, chunkZ = coreZ >> 4;
			// A core outside the area, or outside the generated window of its column, cannot be
			// read, so the shell stays.
			if (chunkX < area.chunkMinX() || chunkZ < area.chunkMinZ() || chunkX >= area.chunkMinX() + area.side()
					|| chunkZ >= area.chunkMinZ() + area.side()) return state;
			final ChunkColumn next = area.at(chunkX, chunkZ);
			if (next == null || next.window() == null || !next.window().containsBlockY(y)) return state;
			coreChunk = next.column();
			coreRaw = ((ICubicColumn) coreChunk).bcc$rawSections();
		}
		final int index = coreChunk.getSectionIndex(y);
		if (index >= 0 && index < coreRaw.length && coreRaw[index] != null) {
			final BlockState core = coreRaw[index].getBlockState(coreX & 15, y & 15, coreZ & 15);
			// The core must be non-air and not a shell itself. Shells are therefore never followed
			// more than one step.
			return !core.isAir() && TrunkShells.offset(core) == Integer.MIN_VALUE ? core : state;
		}
		return state;
	}

	void aheadMade(int minX, int minZ, int maxX, int maxZ) {
		aheadEpoch.incrementAndGet();
		synchronized (sourceGrids) {
			sourceGrids.keySet().removeIf(key -> {
				// Grids above detail 3 are kept whatever the rectangle.
				if (key.detail() > 3) return false;
				// Grid squares are 64 << detail blocks wide: 64 at detail 0, 512 at detail 3.
				// Square x covers x * width through x * width + width - 1. The long arithmetic
				// keeps far coordinates from overflowing.
				final long width = 64L << key.detail(), x0 = (long) key.x() * width, z0 = (long) key.z() * width;
				// The rectangle bounds are inclusive. A grid is dropped when its square overlaps
				// the rectangle at all.
				return x0 + width - 1L >= minX && x0 <= maxX && z0 + width - 1L >= minZ && z0 <= maxZ;
			});
		}
	}

	void aheadRedraw(int minX, int minZ, int maxX, int maxZ, int minY, int maxY, int minDetail, int maxDetail) {
		// Every failure of the redraw is swallowed, so a redraw that cannot run is simply skipped.
		try { DhApiCubic.regenerateCubicLods(levelWrapper, minX, minZ, maxX, maxZ, minY, maxY, minDetail, maxDetail); }
		catch (NoSuchMethodError ignored) { // no detail-range overload: only a full-detail redraw is possible
			if (minDetail == 0) { try { DhApiCubic.regenerateCubicLods(levelWrapper, minX, minZ, maxX, maxZ, minY, maxY); } catch (LinkageError | RuntimeException failure) { return; } }
		}
		catch (LinkageError | RuntimeException failure) { return; }
	}

	/**
	 * The source area of {@code section}, built by the first caller and shared with those asking
	 * while it is being made; cached per section key and cache epoch.
	 */
	private CompletableFuture<SourceArea> sourceArea(Section section, int x0, int z0, int side, int[][] ranges) {
		final SurfaceKey key = new SurfaceKey(section.detail(), section.lodX(), section.lodZ());
		// The epoch is read before building, so an area finished after the epoch has moved on is
		// already stale at its next lookup.
		final long epoch = cacheEpoch.get();
		// The get runs under the lock because an access-ordered LinkedHashMap reorders itself on
		// reads. An entry tagged with an older cache epoch is ignored and rebuilt.
		synchronized (sourceAreas) { final SourceArea cached = sourceAreas.get(key); if (cached != null && cached.epoch() == epoch) return CompletableFuture.completedFuture(cached); }
		CompletableFuture<SourceArea> mine = new CompletableFuture<>();
		// Only the caller whose future goes in first builds the area. Later callers get that
		// future and wait on it.
		final CompletableFuture<SourceArea> first = sourceAreasInTheMaking.putIfAbsent(key, mine);
		if (first != null) return first;
		try {
			final SourceArea area = makeSourceArea(x0, z0, side, ranges, epoch);
			// The area is cached before the in-flight entry is removed in the finally block, so a
			// caller arriving in between finds it in the cache instead of building it again.
			synchronized (sourceAreas) { sourceAreas.put(key, area); }
			mine.complete(area);
		} catch (Throwable failure) { mine.completeExceptionally(failure); } finally { sourceAreasInTheMaking.remove(key, mine); }
		return mine;
	}

	private SourceArea makeSourceArea(int x0, int z0, int side, int[][] ranges, long epoch) {
		return makeSourceArea(x0, z0, side, ranges, epoch, null, 0);
	}

	private SourceArea makeSourceArea(int x0, int z0, int side, int[][] ranges, long epoch, AheadTile.@Nullable Builder tile, int tileRing) {
		final long t0 = java.lang.System.nanoTime();
		final ChunkColumn[] columns = new ChunkColumn[side * side];
		final Long2ObjectOpenHashMap<ChunkAccess> byKey = new Long2ObjectOpenHashMap<>();
		for (int dz = 0; dz < side; dz++) {
			for (int dx = 0; dx < side; dx++) {
				int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
				// The window covers the ranges of this column and its direct neighbours.
				for (int nz = Math.max(0, dz - 1); nz <= Math.min(side - 1, dz + 1); nz++)
					for (int nx = Math.max(0, dx - 1); nx <= Math.min(side - 1, dx + 1); nx++) {
						low = Math.min(low, ranges[nx + side * nz][0]);
						high = Math.max(high, ranges[nx + side * nz][1]);
					}
				// One cube of margin below, the decoration reach plus one cube above.
				final CubeGenWindow window = new CubeGenWindow((low - 8 >> 4) - 1, (high + 8 >> 4) + CubeGenerator.DECORATION_REACH_ABOVE + 1).clampTo(level);
				final int chunkX = x0 + dx, chunkZ = z0 + dz;
				final ProtoChunk column = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, level, biomes, null); runStage(column, CubeGenerator.Stage.NOISE, window); runStage(column, CubeGenerator.Stage.TERRAIN, window);
				// Every source column is marked as having rock below its window.
				columns[dx + side * dz] = new ChunkColumn(column, window, true, ranges[dx + side * dz], true);
				// Decoration reaches neighbours only through this map. Chunks outside the area are
				// absent from it.
				byKey.put(column.getPos().toLong(), column);
			}
		}

		// The tile records the ground of the columns inside the ring, before decoration.
		if (tile != null) {
			// Only the columns inside the ring are recorded, at positions relative to the ring.
			// With side 5 and ring 1, that is the inner 3 by 3 at 0 to 2.
			for (int dz = tileRing; dz < side - tileRing; dz++)
				for (int dx = tileRing; dx < side - tileRing; dx++)
					recordGround(columns[dx + side * dz], dx - tileRing, dz - tileRing, tile);
		}
		final long t1 = java.lang.System.nanoTime();
		int passes = 0;

		// Decoration of one column may reach into its neighbours; those deltas are applied to them.
		if (DECORATE_LODS) {
			final OutsideColumn outside = new OutsideColumn(columns[0].column().getPos(), level, biomes);
			for (int i = 0; i < columns.length; i++) {
				final ChunkColumn column = columns[i];
				// The range widened by 8 blocks and converted to cubes, as for the window. When
				// the run is null, the column gets no pass and is not counted.
				final int[] run = sourceOwnerRun(column, ranges[i][0] - 8 >> 4, ranges[i][1] + 8 >> 4);
				if (run == null) continue;
				passes++;
				try {
					final CubeGenerator.Prepared prepared = generator.prepareDecorated(column.column(), run[0], run[1], byKey::get, outside);
					final CubeGenResult result = generator.run(prepared);
					for (CubeGenResult.ColumnDelta delta : result.deltas)
						if (byKey.get(delta.columnKey) instanceof ProtoChunk target) applySourceDecoration(target, delta);
				} catch (Exception e) {
					// A deferred generation is passed on to be rescheduled; any other failure is
					// logged once and leaves the terrain bare.
					if (GenerationDeferredException.find(e) != null) throw e;
					if (DECORATE_FAILURE_LOGGED.compareAndSet(false, true))
						BetterCubicChunks.LOGGER.error("Distant Horizons decoration of chunk {} cubes {}..{} failed; LODs keep their bare terrain there", column.column().getPos(), run[0], run[1], e);
				}
			}
		}
		final long t2 = java.lang.System.nanoTime();
		if (SOURCE_CHUNKS_LOG) {
			// Cover is counted for the columns inside the ring only.
			final int ring = SOURCE_RING;
			for (int dz = ring; dz < side - ring; dz++)
				for (int dx = ring; dx < side - ring; dx++)
					countCover(columns[dx + side * dz]);
		}
		sourceChunkAreas.incrementAndGet(); sourceChunkAreaChunks.addAndGet(columns.length);
		sourceChunkTerrainNanos.addAndGet(t1 - t0); sourceChunkDecorationNanos.addAndGet(t2 - t1); sourceChunkPasses.addAndGet(passes);
		if (BccConfig.get().debugLogging()) BetterCubicChunks.LOGGER.info("DH generated surface: the columns of chunks [{}, {}] to [{}, {}], {} decoration passes; terrain {} ms, decoration {} ms", x0, z0, x0 + side - 1, z0 + side - 1, passes, (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000);
		return new SourceArea(columns, side, x0, z0, epoch);
	}

	private static final class Cover {
		long columns, covered, trunks, heights, plants; int tallest;
		final Object2IntOpenHashMap<Block> crowns = new Object2IntOpenHashMap<>();
	}
	private final Map<Holder<Biome>, Cover> sourceCover = new HashMap<>();

	/** Tallies the dry columns of one chunk column into the cover of their biomes. */
	private void countCover(ChunkColumn column) {
		if (column.window() == null || surfaceSource == null) return;
		final LodSurfaceSource.Column described = new LodSurfaceSource.Column();
		final LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
		final int minX = column.column().getPos().getMinBlockX(), minZ = column.column().getPos().getMinBlockZ();
		synchronized (sourceCover) {
			for (int x = 0; x < 16; x++)
				for (int z = 0; z < 16; z++) {
					// Columns that are not described, or whose water stands above the ground, are
					// not counted as dry.
					if (!surfaceSource.lodColumn(minX + x, minZ + z, 0, described) || described.water > described.ground) continue;
					final int ground = described.ground;
					Cover cover = sourceCover.computeIfAbsent(described.biome != null ? described.biome : defaultBiome, ignored -> new Cover());
					cover.columns++;
					BlockState top = null; int topY = ground - 1;
					// The scan runs downward from the window top to the ground and stops at the
					// first non-air block.
					for (int y = column.window().getMaxBuildHeight() - 1; y >= ground && y >= column.window().getMinBuildHeight();) {
						LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
						// An all-air cube is skipped whole by jumping to the top of the cube
						// below: y = 77 continues at 63.
						if (cube.hasOnlyAir()) { y = (y & ~15) - 1; continue; }
						BlockState state = cube.getBlockState(x, y & 15, z);
						if (state.isAir()) { y--; continue; }
						top = state; topY = y; break;
					}
					if (top == null) continue;
					if (isTreeBlock(top)) {
						// Clearance counts the ground block itself. Ground 64 with a leaf top at
						// 70 gives 7.
						cover.covered++; int clearance = topY - ground + 1; cover.heights += clearance; cover.tallest = Math.max(cover.tallest, clearance);
						cover.crowns.addTo(top.getBlock(), 1);
					} else cover.plants++;
					if (column.window().containsBlockY(ground)) {
						BlockState foot = raw[column.column().getSectionIndex(ground)].getBlockState(x, ground & 15, z);
						// A trunk is a non-leaf tree block standing at ground height.
						if (!foot.isAir() && !foot.is(BlockTags.LEAVES) && isTreeBlock(foot)) cover.trunks++;
					}
				}
		}
	}

	private static boolean isTreeBlock(BlockState state) {
		// Any leaves or logs tag match counts as a tree block.
		if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) return true;
		// Tree blocks outside the vanilla tags, recognised by their registry names.
		String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		return path.contains("branch") || path.contains("leaves") || path.endsWith("_log") || path.endsWith("_wood");
	}

	private void logSourceCover() {
		synchronized (sourceCover) {
			final List<Map.Entry<Holder<Biome>, Cover>> entries = new ArrayList<>(sourceCover.entrySet());
			entries.sort((a, b) -> Long.compare(b.getValue().columns, a.getValue().columns));
			for (Map.Entry<Holder<Biome>, Cover> entry : entries) {
				Cover cover = entry.getValue();
				// Biomes with fewer than 2,000 dry columns are left out of the log.
				if (cover.columns < 2_000) continue;
				Block crown = null; int most = 0;
				for (Object2IntMap.Entry<Block> vote : cover.crowns.object2IntEntrySet()) if (vote.getIntValue() > most) { most = vote.getIntValue(); crown = vote.getKey(); }
				// The trunk spacing prints as infinity when no trunk was seen. The averages print
				// 0 when nothing was covered.
				BetterCubicChunks.LOGGER.info(String.format(Locale.ROOT, "DH generated surface cover: %s: %d dry columns, %.1f%% under trees, a trunk per %.0f columns, tree tops %.1f blocks over the ground on average (tallest %d), %.1f%% under a plant; crowns mostly %s (%.0f%%)", entry.getKey().unwrapKey().map(key -> key.location().toString()).orElse("?"), cover.columns, 100.0 * cover.covered / cover.columns, cover.trunks == 0 ? Double.POSITIVE_INFINITY : (double) cover.columns / cover.trunks, cover.covered == 0 ? 0d : (double) cover.heights / cover.covered, cover.tallest, 100.0 * cover.plants / cover.columns, crown == null ? "-" : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(crown).toString(), cover.covered == 0 ? 0d : 100.0 * most / cover.covered));
			}
		}
	}

	private void logSourceChunks() {
		if (!SOURCE_CHUNKS_LOG) return;
		final long now = java.lang.System.currentTimeMillis(), last = sourceChunkLastLog.get();
		// Logging happens at most every 10 seconds, and the compareAndSet lets only one thread log
		// per interval.
		if (now - last < 10_000 || !sourceChunkLastLog.compareAndSet(last, now)) return;
		// Each counter is read and zeroed in one step, so every log line covers only its own
		// interval.
		final long sections = sourceChunkSections.getAndSet(0), described = sourceChunkDescribed.getAndSet(0), areas = sourceChunkAreas.getAndSet(0), chunks = sourceChunkAreaChunks.getAndSet(0), terrain = sourceChunkTerrainNanos.getAndSet(0), decoration = sourceChunkDecorationNanos.getAndSet(0), encode = sourceChunkEncodeNanos.getAndSet(0), passes = sourceChunkPasses.getAndSet(0);
		StringBuilder byDetail = new StringBuilder();
		synchronized (sourceChunkSectionsByDetail) { for (int i = 0; i < sourceChunkSectionsByDetail.length; i++) if (sourceChunkSectionsByDetail[i] > 0) { byDetail.append(' ').append(i).append(':').append(sourceChunkSectionsByDetail[i]); sourceChunkSectionsByDetail[i] = 0; } }
		// Math.max(1, ...) keeps the per-chunk, per-pass and per-section averages from dividing by
		// zero.
		BetterCubicChunks.LOGGER.info("DH generated surface: {} sections (by detail{}) of {} column stacks in {} s ({} more described: sky, rock or open water); {} chunks: terrain {} ms, decoration {} ms in all, {} us a chunk and {} us a decoration pass; light and encoding {} ms a section", sections, byDetail, areas, (now - last) / 1000, described, chunks, terrain / 1_000_000, decoration / 1_000_000, terrain / Math.max(1, chunks) / 1_000, decoration / Math.max(1, passes) / 1_000, encode / Math.max(1, sections) / 1_000_000);
		// The cover summary is logged at most once a minute, from within the chunk log.
		if (now - sourceCoverLastLog >= 60_000) { sourceCoverLastLog = now; logSourceCover(); }
	}
	private volatile long sourceCoverLastLog = java.lang.System.currentTimeMillis();
}
