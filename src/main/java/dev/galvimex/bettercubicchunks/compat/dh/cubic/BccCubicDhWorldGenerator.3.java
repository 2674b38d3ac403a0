package dev.galvimex.bettercubicchunks.compat.dh.cubic;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.jetbrains.annotations.Nullable;

/**
 * Feeds Better Cubic Chunks terrain into Distant Horizons as cubic level-of-detail data.
 */
public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator
{
	/**
	 * Decoration stays on unless the property is exactly "false"; any other value, or none, leaves
	 * it on.
	 */
	private static final boolean DECORATE_LODS = !"false".equals(System.getProperty("bcc.dhDecorate"));
	/**
	 * Ring of extra chunks generated around a source section, clamped to 0..2 whatever the
	 * property says, with 1 as the default.
	 */
	private static final int SOURCE_RING =
			Math.max(0, Math.min(2, Integer.getInteger("bcc.dhSourceRing", 1)));
	/**
	 * Block height above the highest surface within which source chunks are still generated; a
	 * decoration reach of 1 cube gives 16 * 2 = 32 blocks.
	 */
	private static final int SOURCE_REACH_UP = 16 * (CubeGenerator.DECORATION_REACH_ABOVE + 1);
	/** Only the first failure of the source-chunk path is logged. */
	private static final AtomicBoolean SOURCE_CHUNKS_FAILURE_LOGGED = new AtomicBoolean();

	private final ServerLevel level;
	/** Terrain Y range: with a band, sections at or below terrainMin count as underground. */
	private final int terrainMin;
	private final int terrainMax;
	/** True when terrainMin..terrainMax is a known terrain band. */
	private final boolean hasBand;
	/** Used to fill underground sections roughly, or null when not available. */
	private final @Nullable DensityRuns densityRuns;

	/** Marks a column whose generation was deferred. */
	private static final ChunkColumn DEFERRED = new ChunkColumn(null, null, false, null);

	/**
	 * Changes when cached generation data goes stale; a source pass that sees it change while running re-queues
	 * its section once done.
	 */
	private final AtomicLong cacheEpoch = new AtomicLong();

	private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail, int width)
	{
		int stride()
		{
			return 1 << this.detail;
		}

		int minBlockX()
		{
			return this.chunkMinX << 4;
		}

		int minBlockZ()
		{
			return this.chunkMinZ << 4;
		}
	}

	private record ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate,
			int @Nullable [] prelim, boolean rockBelow)
	{
		ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim)
		{
			this(column, window, decorate, prelim, false);
		}

		/** True if the generation window covers this Y. */
		boolean generated(int y)
		{
			return this.window != null && this.window.containsBlockY(y);
		}

		/** True below the window's build floor when the column is marked as rock beneath it. */
		boolean rock(int y)
		{
			return this.rockBelow && this.window != null && y < this.window.getMinBuildHeight();
		}

		@Nullable
		public CubeGenWindow window()
		{
			return this.window;
		}
	}

	/** The server's answer for a section: coming columns, daylight of the players and per-column occlusion heights. */
	private record ServerAnswer(boolean @Nullable [] coming, boolean playersInDaylight,
			int @Nullable [] @Nullable [] occlusion)
	{
		static final ServerAnswer NONE = new ServerAnswer(null, false, null);

		int @Nullable [] occlusionOf(int dx, int dz, int widthInChunks)
		{
			return this.occlusion == null ? null : this.occlusion[dx + widthInChunks * dz];
		}
	}

	private record SourceGrid(int[] ground, int[] water, Holder<Biome>[] biomes, BlockState[] tops, Boolean[] frozen,
			byte[] canopy, BlockState[] canopyBlocks, byte[] trunk, BlockState[] trunkBlocks,
			BlockState @Nullable [] covers, int[] skins, int[][] gaps, BlockState[][] gapBlocks, int[][] gapSky,
			int[][] layerTops, BlockState[][] layerBlocks, int[] topTints, int[][] gapTints, int[][] layerTints,
			boolean[][] gapWater, boolean @Nullable [] spans, BlockState @Nullable [] caps) {}

	private record SurfaceKey(byte detail, int x, int z) {}

	/**
	 * For detailed sections, asks the server which columns are coming, whether the players are in daylight and the
	 * occlusion heights of loaded columns reaching above the section. Answers are kept a few seconds per section.
	 */
	private CompletableFuture<ServerAnswer> serverAnswer(Section section, int widthInChunks)
	{
		CubicServerLevel cubic = (this.level instanceof ICubicServerLevel cubicLevel) ? cubicLevel.bcc$cubic() : null;
		if (cubic == null || section.detail() > OCCLUSION_ANSWER_MAX_DETAIL)
		{
			return CompletableFuture.completedFuture(ServerAnswer.NONE);
		}
		boolean askComing = section.detail() == 0;
		// Y is bucketed by 64 blocks, so sections whose minY falls in the same 64-block band at
		// the same lodX and lodZ share one kept answer.
		long sectionKey = CubePos.asLong(section.lodX(), section.minY() >> 6, section.lodZ());
		// Taken before the server task is queued, so the kept age counts from the request, not
		// from the answer.
		long now = System.currentTimeMillis();
		// Reuse a recent answer for this section.
		Long answered = this.answeredAt.get(sectionKey);
		if (answered != null && now - answered < ANSWER_KEPT_MS)
		{
			ServerAnswer kept = this.lastAnswer.get(sectionKey);
			if (kept != null) return CompletableFuture.completedFuture(kept);
		}
		int minCube = section.minY() >> 4;
		// maxY is exclusive: minY 0 and maxY 64 span cubes 0..3.
		int maxCube = (section.maxY() - 1) >> 4;
		// Runs on the server thread; past 2 seconds, or on any failure, the answer becomes NONE,
		// which means nothing coming, no daylight and no occlusion.
		return this.level.getServer().submit(() ->
		{
			boolean[] coming = new boolean[widthInChunks * widthInChunks];
			boolean any = false;
			int[][] occlusion = null;
			for (int dz = 0; dz < widthInChunks; dz++)
			{
				for (int dx = 0; dx < widthInChunks; dx++)
				{
					int chunkX = section.chunkMinX() + dx;
					int chunkZ = section.chunkMinZ() + dz;
					if (askComing)
					{
						// Coming only when every spanned cube of the column is coming.
						coming[dx + widthInChunks * dz] = true;
						for (int cy = minCube; cy <= maxCube; cy++)
						{
							if (!cubic.isComing(CubePos.asLong(chunkX, cy, chunkZ))) { coming[dx + widthInChunks * dz] = false; break; }
						}
						any |= coming[dx + widthInChunks * dz];
					}
					// Occlusion heights are sent only for loaded columns whose occlusion reaches above this section.
					if (this.level.getChunkSource().getChunkNow(chunkX, chunkZ) instanceof ICubicColumn cubicColumn &&
							cubicColumn.bcc$state() instanceof CubicColumnState state &&
							state.maxOcclusionHeight() > section.maxY())
					{
						int[] heights = new int[256];
						for (int lz = 0; lz < 16; lz++)
						{
							for (int lx = 0; lx < 16; lx++)
							{
								heights[lx + 16 * lz] = state.occlusionHeight(lx, lz);
							}
						}
						// Allocated lazily, so occlusion stays null when no column reaches above
						// the section.
						if (occlusion == null) occlusion = new int[widthInChunks * widthInChunks][];
						occlusion[dx + widthInChunks * dz] = heights;
					}
				}
			}
			// coming is passed only when at least one column is coming; callers treat null as
			// "generate everything".
			ServerAnswer answer = new ServerAnswer(any ? coming : null, playersInDaylight(), occlusion);
			// The size check and the puts are separate steps, so the stores can briefly pass the
			// bound before the next clear.
			if (this.answeredAt.size() > MAX_ANSWERS_KEPT) { this.answeredAt.clear(); this.lastAnswer.clear(); }
			this.answeredAt.put(sectionKey, now);
			this.lastAnswer.put(sectionKey, answer);
			return answer;
		}).orTimeout(2, TimeUnit.SECONDS).exceptionally(e -> ServerAnswer.NONE);
	}

	/**
	 * True when there are players and none of them stands where the sky light is 0.
	 */
	private boolean playersInDaylight()
	{
		List<ServerPlayer> players = this.level.players();
		// With no players this is false, so underground sections are never deferred for daylight.
		if (players.isEmpty()) return false;
		LayerLightEventListener sky =
				this.level.getLightEngine().getLayerListener(LightLayer.SKY);
		for (ServerPlayer player : players)
		{
			// A single player at sky light 0 is enough to make the answer false.
			if (sky.getLightValue(player.blockPosition()) == 0) return false;
		}
		return true;
	}

	/** Time and content of the last server answer per section. */
	private final Map<Long, Long> answeredAt = new ConcurrentHashMap<>();
	private final Map<Long, ServerAnswer> lastAnswer = new ConcurrentHashMap<>();
	private static final long ANSWER_KEPT_MS = 4000L;
	/** Bounds the answer stores: past this size they are cleared wholesale. */
	private static final int MAX_ANSWERS_KEPT = 4096;
	/** Highest detail level for which the server is asked at all. */
	private static final int OCCLUSION_ANSWER_MAX_DETAIL = 2;
	private static final int SHADED = Integer.MAX_VALUE;

	/** How far below the lowest preliminary surface a section must end to count as underground. */
	private static final int UNDERGROUND_MARGIN = 64;
	/** Water depth from which a column counts as open water. */
	private static final int SOURCE_OPEN_WATER_DEPTH = 4;

	/**
	 * The shade reference Y of a column: 256 below the low end of its preliminary surface range,
	 * or {@code MIN_VALUE} when the column has no preliminary range.
	 */
	private static int groundShadeY(int @Nullable [] prelim)
	{
		return prelim == null ? Integer.MIN_VALUE : prelim[0] - 256;
	}

	/**
	 * The same reference for a given surface Y; without one, the terrain band floor when there is a band,
	 * otherwise {@code MIN_VALUE}.
	 */
	private int groundShadeY(int surfaceY)
	{
		if (surfaceY != Integer.MIN_VALUE) return surfaceY - 256;
		return this.terrainMin < this.terrainMax ? this.terrainMin : Integer.MIN_VALUE;
	}

	/**
	 * True when the section lies wholly below the terrain band, or ends at least {@link #UNDERGROUND_MARGIN} below the
	 * lowest preliminary surface of its columns.
	 */
	private boolean underground(Section section, int widthInChunks)
	{
		// A section lying entirely at or below the terrain floor counts as underground; skip the prelim probe.
		if (this.hasBand && this.terrainMin < this.terrainMax && section.maxY() <= this.terrainMin) return true;
		int lowest = Integer.MAX_VALUE;
		for (int dz = 0; dz < widthInChunks; dz++)
		{
			for (int dx = 0; dx < widthInChunks; dx++)
			{
				int[] prelim = prelimRange(section.chunkMinX() + dx, section.chunkMinZ() + dz);
				// One column without a preliminary range makes the whole section count as not
				// underground.
				if (prelim == null) return false;
				lowest = Math.min(lowest, prelim[0]);
			}
		}
		// With a lowest preliminary surface of 70, the section must end at or below Y 6.
		return section.maxY() <= lowest - UNDERGROUND_MARGIN;
	}

	/**
	 * Generate the section from its chunk columns, skipping the columns the server reports as coming.
	 */
	private CompletableFuture<Void> generateChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
			Consumer<IDhApiFullDataSource> resultConsumer)
	{
		// width 64 at detail 0 covers 4 chunks and at detail 2 covers 16; widths below one chunk
		// still count as 1.
		int widthInChunks = Math.max(1, (section.width() * section.stride()) / 16);
		long start = System.nanoTime();
		// start is taken before the server answer, so recorded times include the wait for it.
		return serverAnswer(section, widthInChunks).thenComposeAsync(answer ->
				generateChunks(section, pooled, pool, resultConsumer, widthInChunks, answer, start), pool);
	}

	private CompletableFuture<Void> generateChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
			Consumer<IDhApiFullDataSource> resultConsumer, int widthInChunks, ServerAnswer answer, long start)
	{
		// The deferred section is handed back without anything written into it.
		if (answer.playersInDaylight() && underground(section, widthInChunks))
		{
			// While the players are in daylight, underground sections are deferred.
			CubicStats.DH_DEFERRED.addAndGet(widthInChunks * widthInChunks);
			resultConsumer.accept(pooled);
			return CompletableFuture.completedFuture(null);
		}
		// Underground sections are filled roughly from the density runs.
		if (this.densityRuns != null && underground(section, widthInChunks))
		{
			try
			{
				// A failure is logged, but the section is still timed and handed back.
				roughSection(section, pooled);
			}
			catch (Exception e)
			{
				BetterCubicChunks.LOGGER.error("Distant Horizons cave generation at chunk [{}, {}] Y {}..{} failed",
						section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), e);
			}

			long nanos = System.nanoTime() - start;
			CubicStats.DH_ROUGH.record(nanos);
			if (BccConfig.get().debugLogging() && nanos > 50_000_000L)
			{
				BetterCubicChunks.LOGGER.info("DH cave cubic LOD at chunk [{}, {}] Y {}..{}: {} ms",
						section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), nanos / 1_000_000);
			}
			resultConsumer.accept(pooled);
			return CompletableFuture.completedFuture(null);
		}

		boolean[] coming = answer.coming();
		List<CompletableFuture<ChunkColumn>> futures = new ArrayList<>(widthInChunks * widthInChunks);
		int skipped = 0;
		for (int dz = 0; dz < widthInChunks; dz++)
		{
			for (int dx = 0; dx < widthInChunks; dx++)
			{
				if (coming != null && coming[dx + widthInChunks * dz])
				{
					skipped++;
					continue;
				}
				int chunkX = section.chunkMinX() + dx;
				int chunkZ = section.chunkMinZ() + dz;
				futures.add(CompletableFuture.supplyAsync(() -> generateChunkColumn(section, chunkX, chunkZ), pool));
			}
		}
		int totalSkipped = skipped;

		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() ->
		{
			List<ChunkColumn> columns = new ArrayList<>(futures.size());
			boolean deferred = false;
			for (CompletableFuture<ChunkColumn> future : futures)
			{
				ChunkColumn column = future.join();
				// The deferral marker is compared by identity; null columns are simply dropped.
				if (column == DEFERRED) { deferred = true; continue; }
				if (column != null) columns.add(column);
			}
			// Nothing is written for a deferred section, not even the rough fill of coming chunks.
			if (deferred)
			{
				// At least one column was deferred; hand the section back without encoding any column.
				resultConsumer.accept(pooled);
				return;
			}

			int stride = section.stride();

			// Coming chunks were not generated here; fill their columns roughly.
			if (coming != null)
			{
				try
				{
					for (int dz = 0; dz < widthInChunks; dz++)
					{
						for (int dx = 0; dx < widthInChunks; dx++)
						{
							if (coming[dx + widthInChunks * dz])
							{
								// coming is only asked for at detail 0, so stride is 1 here and
								// each chunk covers 16 LOD columns per side.
								int columnsPerChunk = Math.max(1, 16 / stride);
								roughColumns(section, pooled, dx * columnsPerChunk, (dx + 1) * columnsPerChunk, dz * columnsPerChunk, (dz + 1) * columnsPerChunk);
							}
						}
					}
				}
				catch (Exception e)
				{
					BetterCubicChunks.LOGGER.error("Distant Horizons rough fill of coming chunks at [{}, {}] Y {}..{} failed",
							section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), e);
				}
			}

			// With every column coming or dropped, only the rough fill above was written.
			if (columns.isEmpty())
			{
				CubicStats.DH_SKIPPED.addAndGet(totalSkipped);
				resultConsumer.accept(pooled);
				return;
			}

			if (DECORATE_LODS) decorateRequest(columns);

			// Section light is built only at detail 0; at other details null is passed.
			SectionLight light = (section.detail() == 0) ? sectionLight(section, columns, widthInChunks, answer) : null;

			for (ChunkColumn column : columns)
			{
				try
				{
					int dx = column.column().getPos().x - section.chunkMinX();
					int dz = column.column().getPos().z - section.chunkMinZ();
					// Chunk offset in LOD columns: chunk dx 2 at stride 4 starts at column 8.
					encodeChunk(section, column, pooled, dx * 16 / stride, dz * 16 / stride, stride, answer.occlusionOf(dx, dz, widthInChunks), light);
				}
				catch (Exception e)
				{
					BetterCubicChunks.LOGGER.error("Distant Horizons encoding of chunk {} Y {}..{} failed",
							column.column().getPos(), section.minY(), section.maxY(), e);
				}
			}

			long nanos = System.nanoTime() - start;
			CubicStats.DH_LOD.record(nanos);
			CubicStats.DH_SKIPPED.addAndGet(totalSkipped);
			if (BccConfig.get().debugLogging())
			{
				BetterCubicChunks.LOGGER.info("DH chunk cubic LOD at chunk [{}, {}] Y {}..{} ({} columns, {} coming, {} air): {} ms",
						section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), columns.size(), totalSkipped, airColumns(columns), nanos / 1_000_000);
			}
			resultConsumer.accept(pooled);
		});
	}

	/** Counters for the source-chunk log. */
	private final AtomicLong sourceChunkSections = new AtomicLong();
	private final AtomicLong sourceChunkDescribed = new AtomicLong();
	private final AtomicLong sourceChunkAreas = new AtomicLong();
	private final AtomicLong sourceChunkAreaChunks = new AtomicLong();
	private final AtomicLong sourceChunkTerrainNanos = new AtomicLong();
	private final AtomicLong sourceChunkDecorationNanos = new AtomicLong();
	private final AtomicLong sourceChunkEncodeNanos = new AtomicLong();
	private final AtomicLong sourceChunkPasses = new AtomicLong();
	private final AtomicLong sourceChunkLastLog = new AtomicLong(System.currentTimeMillis());

	private final int[] sourceChunkSectionsByDetail = new int[8];
	private static final CompletableFuture<Void> SOURCE_DONE = CompletableFuture.completedFuture(null);
	/** How many generated source areas are kept. */
	private static final int SOURCE_AREAS_KEPT = 12;

	private static boolean sourceChunkGenAllowed(EDhApiDistantGeneratorMode mode)
	{
		EDhApiGeneratorPlan plan = plan();
		// Source chunks need chunk generation in the plan; when surface generation is also on, the
		// PRE_EXISTING_ONLY mode rules them out.
		return plan.chunkGenEnabled && (!plan.surfaceGenEnabled || mode != EDhApiDistantGeneratorMode.PRE_EXISTING_ONLY);
	}

	/**
	 * Serve a section in source-chunk mode after one server answer. If the pass fails for a reason other than a
	 * deferral, the section falls back to its description. A pass that ran across a cache epoch change re-queues
	 * its section.
	 */
	private CompletableFuture<Void> generateSourceChunks(Section section, IDhApiFullDataSource pooled, ExecutorService pool,
			Consumer<IDhApiFullDataSource> resultConsumer)
	{
		int widthInChunks = Math.max(1, (section.width() * section.stride()) / 16);
		return serverAnswer(section, widthInChunks).thenComposeAsync(answer ->
		{
			long start = System.nanoTime();
			// Read before the pass, so a stale-cache change during the pass is caught afterwards.
			long epochAtStart = this.cacheEpoch.get();
			CompletableFuture<Void> made;
			try
			{
				made = sourceChunkSection(section, pooled, widthInChunks, answer, pool);
			}
			catch (Exception e)
			{
				// A synchronous throw becomes a failed future so that the same handler below does
				// the fallback and hands the section back.
				made = CompletableFuture.failedFuture(e);
			}

			return made.handle((nothing, failure) ->
			{
				// A deferral gets no fallback; the section is handed back as the pass left it.
				if (failure != null && GenerationDeferredException.find(failure) == null)
				{
					// Static flag: across all instances only the first such failure is logged.
					if (SOURCE_CHUNKS_FAILURE_LOGGED.compareAndSet(false, true))
					{
						BetterCubicChunks.LOGGER.error("Distant Horizons generation of the described surface at chunk [{}, {}] Y {}..{} detail {} failed; such sections keep their description",
								section.chunkMinX(), section.chunkMinZ(), section.minY(), section.maxY(), section.detail(), failure);
					}

					try
					{
						sourceSection(section, pooled);
					}
					// A failing fallback is ignored; the section is still handed back.
					catch (Exception e) { }
				}
				CubicStats.DH_LOD.record(System.nanoTime() - start);
				resultConsumer.accept(pooled);
				// The section is handed back first, then queued again, because its data came from
				// a cache that went stale meanwhile.
				if (this.cacheEpoch.get() != epochAtStart)
				{
					requeueLater(section);
				}
				return null;
			});
		}, pool);
	}

	/** Generated columns of a square area of chunks, with the cache epoch it was made in. */
	private record SourceArea(ChunkColumn[] columns, int side, int chunkMinX, int chunkMinZ, long epoch)
	{
		ChunkColumn at(int chunkX, int chunkZ)
		{
			// Row-major by chunk Z with side as the row length; the chunk must lie within the
			// area.
			return this.columns[chunkX - this.chunkMinX + this.side * (chunkZ - this.chunkMinZ)];
		}
	}

	/** Most recently used source areas, in access order. */
	private final Map<SurfaceKey, SourceArea> sourceAreas = new LinkedHashMap<SurfaceKey, SourceArea>(16, 0.75F, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<SurfaceKey, SourceArea> eldest)
		{
			return size() > SOURCE_AREAS_KEPT;
		}
	};
	private final Map<SurfaceKey, CompletableFuture<SourceArea>> sourceAreasInTheMaking = new ConcurrentHashMap<>();

	/**
	 * One source-chunk pass: describes the section from the preliminary surface where a column has no preliminary
	 * range, the area is open water or the section lies out of reach of the surface; otherwise generates the area
	 * around the section (coming chunks aside) and encodes it.
	 */
	private CompletableFuture<Void> sourceChunkSection(Section section, IDhApiFullDataSource pooled, int widthInChunks,
			ServerAnswer answer, ExecutorService pool)
	{
		SourceGrid grid = sourceGrid(section);
		// Without a grid nothing is written and the pass counts as done.
		if (grid == null) return SOURCE_DONE;
		int width = section.width();
		int ring = SOURCE_RING;
		// width 4 chunks with ring 1 gives a 6 by 6 area of chunks.
		int side = widthInChunks + 2 * ring;
		int x0 = section.chunkMinX() - ring;
		int z0 = section.chunkMinZ() - ring;
		int[][] ranges = new int[side * side][];
		int lowest = Integer.MAX_VALUE;
		int highest = Integer.MIN_VALUE;
		boolean openWater = true;
		for (int dz = 0; dz < side; dz++)
		{
			for (int dx = 0; dx < side; dx++)
			{
				int[] range = prelimRange(x0 + dx, z0 + dz);
				if (range == null)
				{
					// A single column without a preliminary range anywhere in the ring makes the
					// whole section be described at the SURFACE step.
					sourceColumns(section, pooled, grid, 0, width, 0, width, EDhApiWorldGenerationStep.SURFACE);
					return SOURCE_DONE;
				}
				ranges[dx + side * dz] = range;
				lowest = Math.min(lowest, range[0]);
				highest = Math.max(highest, range[1]);
				// Open water needs every column in the ring to carry a depth entry of at least 4.
				openWater &= range.length > 2 && range[2] >= SOURCE_OPEN_WATER_DEPTH;
			}
		}
		lowest -= 8;
		highest += 8;
		// Generated only near the surface: with ranges 60..80, widened to 52..88, a section
		// qualifies when minY < 88 + SOURCE_REACH_UP and maxY > 20.
		if (!openWater && section.minY() < highest + SOURCE_REACH_UP && section.maxY() > lowest - 32)
		{
			boolean[] coming = section.detail() == 0 ? answer.coming() : null;
			int toMake = widthInChunks * widthInChunks;
			if (coming != null)
			{
				// Coming chunks are only described.
				int columnsPerChunk = Math.max(1, 16 / section.stride());
				for (int dz = 0; dz < widthInChunks; dz++)
				{
					for (int dx = 0; dx < widthInChunks; dx++)
					{
						if (coming[dx + widthInChunks * dz])
						{
							sourceColumns(section, pooled, grid, dx * columnsPerChunk, (dx + 1) * columnsPerChunk,
									dz * columnsPerChunk, (dz + 1) * columnsPerChunk, EDhApiWorldGenerationStep.SURFACE);
							toMake--;
						}
					}
				}
			}
			// Every chunk is coming, so nothing is generated and all of them count as skipped.
			if (toMake == 0)
			{
				CubicStats.DH_SKIPPED.addAndGet(widthInChunks * widthInChunks);
				return SOURCE_DONE;
			}
			CubicStats.DH_SKIPPED.addAndGet(widthInChunks * widthInChunks - toMake);
			CompletableFuture<SourceArea> area = sourceArea(section, x0, z0, side, ranges);
			// An area that is already made is encoded on this thread without another pool hop.
			if (area.isDone())
			{
				encodeSourceSection(section, pooled, grid, area.join(), widthInChunks, coming, answer);
				return SOURCE_DONE;
			}
			return area.thenAcceptAsync(made -> encodeSourceSection(section, pooled, grid, made, widthInChunks, coming,
					answer), pool);
		}
		// Open water, or a section out of reach of the surface, is described at the FEATURES step
		// instead.
		sourceColumns(section, pooled, grid, 0, width, 0, width, EDhApiWorldGenerationStep.FEATURES);
		this.sourceChunkDescribed.incrementAndGet();
		logSourceChunks();
		return SOURCE_DONE;
	}
}
