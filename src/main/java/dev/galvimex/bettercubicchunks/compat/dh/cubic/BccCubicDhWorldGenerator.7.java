package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiCubicWorldGenerator;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.server.gen.CubeGenWindow;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.jetbrains.annotations.Nullable;

public final class BccCubicDhWorldGenerator implements IDhApiCubicWorldGenerator {

	private final ServerLevel level;
	private final BlockState lodFill;
	private final BlockState air = Blocks.AIR.defaultBlockState();
	private final Holder<Biome> defaultBiome;
	private final int seaLevel;
	private final int levelMax;
	private final int terrainMax;
	private final int skyMin;
	private final int skyMax;
	@Nullable
	private final DensityFunction finalDensity;
	@Nullable
	private final LodSurfaceSource surfaceSource;

	/** A square area of chunks and a vertical block range, encoded at one LOD detail level. */
	private record Section(int chunkMinX, int chunkMinZ, int minY, int maxY, int lodX, int lodZ, byte detail,
						   int width) {
		/**
		 * Blocks per sample at this detail: detail 2 gives 4.
		 */
		int stride() {
			return 1 << detail;
		}

		int minBlockX() {
			return chunkMinX << 4;
		}

		int minBlockZ() {
			return chunkMinZ << 4;
		}
	}

	/** One chunk column of a section, with the vertical window of cubes that were actually generated. */
	private record ChunkColumn(
		ProtoChunk column,
		@Nullable CubeGenWindow window,
		boolean decorate,
		int @Nullable [] prelim,
		boolean rockBelow
	) {

		ChunkColumn(ProtoChunk column, @Nullable CubeGenWindow window, boolean decorate, int @Nullable [] prelim) {
			this(column, window, decorate, prelim, false);
		}

		/** Whether a generated cube covers the block row at {@code y}. */
		boolean generated(int y) {
			return window != null && window.containsBlockY(y);
		}

		/** Whether {@code y} lies below the generated stretch, in terrain treated as solid. */
		boolean rock(int y) {
			return rockBelow && window != null && y < window.getMinBuildHeight();
		}

		@Nullable
		public CubeGenWindow window() {
			return window;
		}
	}

	/** Server-side information handed to a section generation. */
	private record ServerAnswer(
		boolean @Nullable [] coming,
		boolean playersInDaylight,
		int @Nullable [] @Nullable [] occlusion
	) {

		static final ServerAnswer NONE = new ServerAnswer(null, false, null);

		/** The occlusion heights of chunk ({@code dx}, {@code dz}), if available. */
		int @Nullable [] occlusionOf(int dx, int dz, int widthInChunks) {
			return occlusion == null ? null : occlusion[dx + widthInChunks * dz];
		}
	}

	/**
	 * Computes sky and block light for a section: each column's sky entering from above, the
	 * generated cubes' opacity and emission, then a flood fill over the whole section.
	 */
	private SectionLight sectionLight(Section section, List<ChunkColumn> columns, int widthInChunks, ServerAnswer answer) {
		SectionLight light = new SectionLight(section.minBlockX(), section.minBlockZ(), section.minY(),
			widthInChunks * 16, section.maxY() - section.minY());
		int reopen = skyReopenGap();
		for (ChunkColumn column : columns) {
			ChunkPos pos = column.column().getPos();
			int dx = pos.x - section.chunkMinX();
			int dz = pos.z - section.chunkMinZ();
			int[] occlusion = answer.occlusionOf(dx, dz, widthInChunks);
			// Roof gaps probed once per 4x4 quart of the chunk.
			int[] probedGaps = new int[16];
			// Integer.MIN_VALUE marks an unprobed quart. A probe returns only -1 or a gap of zero
			// or more.
			Arrays.fill(probedGaps, Integer.MIN_VALUE);
			LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
			for (int x = 0; x < 16; x++) {
				for (int z = 0; z < 16; z++) {
					int gap = roofGap(section, column, x, z, probedGaps, reopen, occlusion);
					light.setTop(dx * 16 + x, dz * 16 + z, gap, gap < 0 ? skyAtTop(section, column, x, z) : 0);
				}
			}
			// A column with no window still counts as known, so its cells stay transparent rather
			// than being made opaque in compute.
			light.markKnown(dx, dz, groundShadeY(column.prelim()));
			if (column.window() == null) {
				continue;
			}
			for (int y = section.minY(); y < section.maxY(); y++) {
				if (!column.generated(y)) {
					// Below the generated window, rock columns count as solid fill and block
					// light.
					if (column.rock(y)) {
						for (int z = 0; z < 16; z++) {
							for (int x = 0; x < 16; x++) {
								light.setBlock(dx * 16 + x, y, dz * 16 + z, lodFill);
							}
						}
					}
					continue;
				}
				LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
				if (cube.hasOnlyAir()) {
					y |= 15; // skip the rest of this empty 16-block layer
					continue;
				}
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						light.setBlock(dx * 16 + x, y, dz * 16 + z, cube.getBlockState(x, y & 15, z));
					}
				}
			}
		}
		light.compute(reopen);
		return light;
	}

	/** Block and sky light of a section, flooded over six neighbours. */
	private static final class SectionLight {

		private static final byte OCCLUDING = 15;

		private final int minX;
		private final int minZ;
		private final int minY;
		private final int size;
		private final int height;
		private final byte[] opacity;
		private final byte[] emission;
		private final byte[] sky;
		private final byte[] block;
		/** Per column: the gap from the section top to the roof above it (negative when open). */
		private final int[] topGap;
		/** Per column: the sky level entering from above when the column is open. */
		private final byte[] topLevel;
		/** Per chunk: whether its cells were filled in (otherwise they count as opaque). */
		private final boolean[] known;
		/** Per chunk: the height below which sky light does not reopen. */
		private final int[] shadeY;

		SectionLight(int minX, int minZ, int minY, int size, int height) {
			this.minX = minX;
			this.minZ = minZ;
			this.minY = minY;
			this.size = size;
			this.height = height;
			int cells = size * size * height;
			this.opacity = new byte[cells];
			this.emission = new byte[cells];
			this.sky = new byte[cells];
			this.block = new byte[cells];
			this.topGap = new int[size * size];
			this.topLevel = new byte[size * size];
			// Per-chunk arrays assume size is a multiple of 16.
			this.known = new boolean[(size / 16) * (size / 16)];
			this.shadeY = new int[(size / 16) * (size / 16)];
			// Integer.MIN_VALUE means sky may reopen at any height.
			Arrays.fill(this.shadeY, Integer.MIN_VALUE);
		}

		private int cell(int x, int y, int z) {
			// Index layout: y layer, then z row, then x. With size 32, cell(1, 2, 3) =
			// (2*32+3)*32+1 = 2145.
			return (y * this.size + z) * this.size + x;
		}

		void setTop(int x, int z, int gap, int level) {
			this.topGap[z * this.size + x] = gap;
			this.topLevel[z * this.size + x] = (byte) level;
		}

		/** Records a cell's opacity (occluders fully opaque, others by their light block) and emission. */
		void setBlock(int x, int y, int z, BlockState state) {
			int cell = cell(x, y - this.minY, z);
			if (state.canOcclude()) {
				this.opacity[cell] = OCCLUDING;
			} else if (!state.isAir()) {
				// Capped at 15 so the value fits the occlusion scale and a byte.
				this.opacity[cell] = (byte) Math.min((int) OCCLUDING, state.getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
			}
			this.emission[cell] = (byte) state.getLightEmission();
		}

		/** Marks a chunk's cells as filled in and stores its shade height. */
		void markKnown(int chunkDx, int chunkDz, int groundShadeY) {
			this.known[chunkDz * (this.size / 16) + chunkDx] = true;
			this.shadeY[chunkDz * (this.size / 16) + chunkDx] = groundShadeY;
		}

		/** Sky light of the cell above; above the section it comes from the column's top. */
		int skyAbove(int blockX, int y, int blockZ) {
			int x = blockX - this.minX;
			int z = blockZ - this.minZ;
			int rel = y + 1 - this.minY;
			if (rel >= this.height) {
				return topSky(x, z);
			}
			return this.sky[cell(x, rel, z)];
		}

		/** Block light of the cell above; none above the section. */
		int blockAbove(int blockX, int y, int blockZ) {
			int rel = y + 1 - this.minY;
			return rel >= this.height ? 0 : this.block[cell(blockX - this.minX, rel, blockZ - this.minZ)];
		}

		/** Sky light at a cell; above the section it comes from the column's top. */
		int skyAt(int blockX, int y, int blockZ) {
			int rel = y - this.minY;
			return rel >= this.height ? topSky(blockX - this.minX, blockZ - this.minZ) : this.sky[cell(blockX - this.minX, rel, blockZ - this.minZ)];
		}

		/** Block light at a cell; none above the section. */
		int blockAt(int blockX, int y, int blockZ) {
			int rel = y - this.minY;
			return rel >= this.height ? 0 : this.block[cell(blockX - this.minX, rel, blockZ - this.minZ)];
		}

		/** Sky entering a column from above the section. */
		private int topSky(int x, int z) {
			int gap = this.topGap[z * this.size + x];
			return gap < 0 ? this.topLevel[z * this.size + x] : 0;
		}

		/**
		 * Makes unknown chunks opaque, seeds sky light down each column from its top, then floods
		 * sky light and block light from the emitters.
		 */
		void compute(int reopen) {
			int chunks = this.size / 16;
			for (int cz = 0; cz < chunks; cz++) {
				for (int cx = 0; cx < chunks; cx++) {
					if (this.known[cz * chunks + cx]) {
						continue;
					}
					// x varies fastest within a row, so the chunk's 16 x cells in row (rel, z) are
					// contiguous and filled in one call.
					for (int rel = 0; rel < this.height; rel++) {
						for (int z = cz * 16; z < cz * 16 + 16; z++) {
							int from = cell(cx * 16, rel, z);
							Arrays.fill(this.opacity, from, from + 16, OCCLUDING);
						}
					}
				}
			}
			IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
			for (int z = 0; z < this.size; z++) {
				for (int x = 0; x < this.size; x++) {
					int gap = this.topGap[z * this.size + x];
					int reopenAboveY = this.shadeY[z / 16 * chunks + x / 16];
					// A column open at the top still starts dark if the section's top row lies
					// below its chunk's shade height.
					boolean open = gap < 0 && this.minY + this.height - 1 >= reopenAboveY;
					int level = open ? (int) this.topLevel[z * this.size + x] : 0;
					// A shaded column starts far from the reopen distance.
					int airBelowRoof = gap == Integer.MAX_VALUE ? Integer.MIN_VALUE / 2 : Math.max(gap, 0);
					for (int rel = this.height - 1; rel >= 0; rel--) {
						int cell = cell(x, rel, z);
						int o = this.opacity[cell];
						if (o >= OCCLUDING) {
							open = false;
							level = 0;
							airBelowRoof = 0;
							continue;
						}
						// Enough non-occluding cells below a roof reopen the column to full sky.
						if (!open && ++airBelowRoof >= reopen && rel + this.minY >= reopenAboveY) {
							open = true;
							level = 15;
						}
						if (open) {
							// Full sky passes down through fully transparent cells unchanged.
							// Otherwise each cell costs at least one level: 15 into a cell of
							// opacity 1 gives 14, and the air below that gives 13.
							int here = level == 15 && o == 0 ? 15 : Math.max(0, level - Math.max(1, o));
							this.sky[cell] = (byte) here;
							level = here;
							// A cell at level 1 cannot light a neighbour, so only brighter cells
							// seed the flood.
							if (here > 1) {
								queue.enqueue(cell);
							}
						}
					}
				}
			}
			// Sky is flooded first. That leaves the queue empty, so it can be reused to seed block
			// light from emitters.
			flood(this.sky, queue);
			for (int cell = 0; cell < this.emission.length; cell++) {
				if (this.emission[cell] > 0) {
					this.block[cell] = this.emission[cell];
					if (this.emission[cell] > 1) {
						queue.enqueue(cell);
					}
				}
			}
			flood(this.block, queue);
		}

		private void flood(byte[] light, IntArrayFIFOQueue queue) {
			int layer = this.size * this.size;
			while (!queue.isEmpty()) {
				int cell = queue.dequeueInt();
				int value = light[cell];
				if (value <= 1) {
					continue;
				}
				// Inverts cell(): x fastest, then z, then the y layer.
				int x = cell % this.size;
				int z = cell / this.size % this.size;
				int y = cell / layer;
				if (x > 0) {
					spread(light, queue, cell - 1, value);
				}
				if (x < this.size - 1) {
					spread(light, queue, cell + 1, value);
				}
				if (z > 0) {
					spread(light, queue, cell - this.size, value);
				}
				if (z < this.size - 1) {
					spread(light, queue, cell + this.size, value);
				}
				if (y > 0) {
					spread(light, queue, cell - layer, value);
				}
				if (y < this.height - 1) {
					spread(light, queue, cell + layer, value);
				}
			}
		}

		private void spread(byte[] light, IntArrayFIFOQueue queue, int neighbour, int value) {
			int o = this.opacity[neighbour];
			if (o >= OCCLUDING) {
				return;
			}
			// Each step costs at least one level, more through translucent blocks.
			int reached = value - Math.max(1, o);
			// A cell's light only rises and is re-queued only when it does, so the flood ends.
			// Values of 1 or less are not queued, since they cannot spread.
			if (reached > light[neighbour]) {
				light[neighbour] = (byte) reached;
				if (reached > 1) {
					queue.enqueue(neighbour);
				}
			}
		}
	}

	/** Encodes column ({@code x}, {@code z}) of a section using the section's computed light. */
	private List<DhApiTerrainDataPoint> encodeLitColumn(Section section, ChunkColumn column, int x, int z, SectionLight light, @Nullable Holder<Biome> fallbackBiome) {
		RunBuilder runs = new RunBuilder(section.minY(), section.maxY(), section.maxY());
		LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
		ChunkPos pos = column.column().getPos();
		int blockX = pos.getMinBlockX() + x;
		int blockZ = pos.getMinBlockZ() + z;
		for (int y = section.maxY() - 1; y >= section.minY(); y--) {
			BlockState state;
			Holder<Biome> biome;
			if (!column.generated(y)) {
				state = column.rock(y) ? this.lodFill : this.air;
				biome = fallbackBiome != null ? fallbackBiome : biomeAt(blockX, y, blockZ);
			} else {
				LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
				biome = cube.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
				state = cube.hasOnlyAir() ? this.air : cube.getBlockState(x, y & 15, z);
			}
			int sky;
			int blockLight;
			// Air reports its own light. Other blocks are opaque or dimmed in the flood, so they
			// take the light of the cell above, with their own emission for block light.
			if (state.isAir()) {
				sky = light.skyAt(blockX, y, blockZ);
				blockLight = light.blockAt(blockX, y, blockZ);
			} else {
				sky = light.skyAbove(blockX, y, blockZ);
				blockLight = Math.max(state.getLightEmission(), light.blockAbove(blockX, y, blockZ));
			}
			runs.add(state, biome, sky, blockLight, 1);
		}
		return runs.finish();
	}

	/**
	 * Distance from the section top to the first occluding block above column ({@code x}, {@code z}):
	 * -1 when the column is open to the sky, {@link Integer#MAX_VALUE} when it is shaded.
	 */
	private int roofGap(Section section, ChunkColumn column, int x, int z, int[] probedGaps, int reopen, int @Nullable [] occlusion) {
		int top = section.maxY();
		// Occlusion heights are indexed x + 16 * z. A height above the section top shades the
		// column.
		if (occlusion != null && occlusion[x + 16 * z] > top) {
			return Integer.MAX_VALUE;
		}
		// The section's top row lies below the shade height, so no sky enters.
		if (top - 1 < groundShadeY(column.prelim())) {
			return Integer.MAX_VALUE;
		}
		int from = top;
		if (column.generated(top)) {
			LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
			// Stops after reopen blocks or at the first block above the generated window:
			// maxSectionY 3 gives Y 64.
			int limit = Math.min(top + reopen, (column.window().maxSectionY() + 1) << 4);
			for (int y = top; y < limit; y++) {
				LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
				if (cube.hasOnlyAir()) {
					// Jumps to the last row of the all-air cube, so the loop's increment moves on
					// to the next cube.
					y |= 15;
					continue;
				}
				if (cube.getBlockState(x, y & 15, z).canOcclude()) {
					return y - top;
				}
			}
			from = limit;
		}
		// reopen blocks above the top held no occluder, so the column counts as open.
		if (from >= top + reopen) {
			return -1;
		}
		// Above the generated cubes the roof is probed once per 4x4 quart, at its centre.
		int quart = (x >> 2) + 4 * (z >> 2);
		if (probedGaps[quart] == Integer.MIN_VALUE) {
			ChunkPos pos = column.column().getPos();
			// Probes the quart's centre: x 5 lies in the quart from 4, so it probes 4 + 2 = 6.
			probedGaps[quart] = probeRoofGap(pos.getMinBlockX() + (x & ~3) + 2, pos.getMinBlockZ() + (z & ~3) + 2, from, top, reopen, column.prelim());
		}
		return probedGaps[quart];
	}

	/** Probes ungenerated terrain from {@code from} upward for a roof, every 8 blocks; -1 if none is found. */
	private int probeRoofGap(int blockX, int blockZ, int from, int top, int reopen, int @Nullable [] prelim) {
		if (this.surfaceSource != null) {
			LodSurfaceSource.Column column = new LodSurfaceSource.Column();
			// A ground height above from counts as a roof at from, or at the top if from is below
			// it; otherwise the column is open.
			return this.surfaceSource.lodColumn(blockX, blockZ, 0, column) && column.ground > from ? Math.max(0, from - top) : -1;
		}
		if (this.finalDensity == null) {
			return -1;
		}
		int limit = Math.min(this.levelMax, top + reopen);
		int groundCeiling = prelim != null ? prelim[1] + 256 : this.terrainMax;
		for (int y = from; y < limit; y += 8) {
			// A sky layer exists only when skyMin < skyMax.
			boolean inSkyLayer = this.skyMin < this.skyMax && y >= this.skyMin && y < this.skyMax;
			if (inSkyLayer || y < groundCeiling && y < this.terrainMax) {
				if (isSolid(blockX, y, blockZ)) {
					return y - top;
				}
				continue;
			}
			// Above the ground: jump to the sky layer if one lies ahead, otherwise nothing is above.
			if (this.skyMin >= this.skyMax || y >= this.skyMin || this.skyMin >= limit) {
				return -1;
			}
			// The loop adds 8 next, so sampling resumes exactly at skyMin.
			y = this.skyMin - 8;
		}
		return -1;
	}

	/**
	 * Encodes column ({@code x}, {@code z}) of a section top to bottom, with sky light derived from
	 * the roof {@code gap} above it.
	 */
	private List<DhApiTerrainDataPoint> encodeColumn(Section section, ChunkColumn column, int x, int z, int gap, int reopen, @Nullable Holder<Biome> fallbackBiome) {
		RunBuilder runs = new RunBuilder(section.minY(), section.maxY(), section.maxY());
		LightState light = (gap == Integer.MAX_VALUE ? LightState.shaded() : gap < 0 ? LightState.open(skyAtTop(section, column, x, z)) : LightState.roofed(gap)).shadeBelow(groundShadeY(column.prelim()));
		LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
		for (int y = section.maxY() - 1; y >= section.minY(); ) {
			// Aligns to the 4-block biome quart, clipped to the section bottom: y 37 gives 36 and
			// count 2, y -5 gives -8.
			int quartBottom = Math.max(section.minY(), y & ~3);
			int count = y - quartBottom + 1;
			if (!column.generated(y)) {
				Holder<Biome> biome = fallbackBiome != null ? fallbackBiome : biomeAt(column.column().getPos().getMinBlockX() + x, y, column.column().getPos().getMinBlockZ() + z);
				light.emitOpen(runs, this.air, biome, count, reopen);
				y = quartBottom - 1;
				continue;
			}
			LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
			Holder<Biome> biome = cube.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
			if (cube.hasOnlyAir()) {
				light.emitOpen(runs, this.air, biome, count, reopen);
				y = quartBottom - 1;
				continue;
			}
			// Blocks in one quart share the biome read above.
			for (; y >= quartBottom; y--) {
				BlockState state = cube.getBlockState(x, y & 15, z);
				light.emitBlock(runs, state, biome, reopen);
			}
		}
		return runs.finish();
	}

	/**
	 * Sky level entering column ({@code x}, {@code z}) at the section top: full unless the top
	 * block holds fluid, in which case it is dimmed by the generated blocks above and, below sea
	 * level, by the remaining depth.
	 */
	private int skyAtTop(Section section, ChunkColumn column, int x, int z) {
		int top = section.maxY();
		if (!column.generated(top - 1)) {
			return 15;
		}
		LevelChunkSection[] raw = ((ICubicColumn) column.column()).bcc$rawSections();
		if (raw[column.column().getSectionIndex(top - 1)].getBlockState(x, top - 1 & 15, z).getFluidState().isEmpty()) {
			return 15;
		}
		int dimmed = 0;
		int y = top;
		for (; column.generated(y) && dimmed < 15; y++) {
			LevelChunkSection cube = raw[column.column().getSectionIndex(y)];
			int dims = cube.hasOnlyAir() ? 0 : cube.getBlockState(x, y & 15, z).getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			// A block that does not dim the sky, including air, ends the fluid and gives the level
			// reached so far.
			if (dims == 0) {
				return 15 - dimmed;
			}
			dimmed += dims;
		}
		// Past the generated cubes, assume fluid continues up to sea level.
		if (dimmed < 15 && y < this.seaLevel) {
			dimmed += this.seaLevel - y;
		}
		return Math.max(0, 15 - dimmed);
	}

	/** Running sky light state while a column is encoded top to bottom. */
	private static final class LightState {

		boolean open;
		int gap;
		int level = 15;
		/** The translucent block whose run is dimming the sky; the run keeps the level read at its top. */
		@Nullable
		BlockState dimmingRun;
		int dimmingRunSky;

		static LightState open(int level) {
			LightState state = new LightState();
			state.open = true;
			state.level = level;
			return state;
		}

		static LightState roofed(int gap) {
			LightState state = new LightState();
			state.gap = gap;
			return state;
		}

		/** A shaded column: starts far from the reopen distance, so it stays dark. */
		static LightState shaded() {
			LightState state = new LightState();
			// Equals Integer.MIN_VALUE / 2, as in compute: ++gap never reaches reopen, and reopen
			// - gap - 1 in emitOpen stays near 2^30 without overflowing, as it would from
			// Integer.MIN_VALUE.
			state.gap = -1073741824;
			return state;
		}

		/** Sky does not reopen below this height. */
		int reopenAboveY = Integer.MIN_VALUE;

		LightState shadeBelow(int prelimCeiling) {
			this.reopenAboveY = prelimCeiling;
			return this;
		}

		/** Emits one block, reopening the sky after enough non-occluding blocks under a roof. */
		void emitBlock(RunBuilder runs, BlockState state, Holder<Biome> biome, int reopen) {
			boolean occludes = state.canOcclude();
			// runs.y is still one above this block, so runs.y - 1 is the block's own Y. The sky
			// reopens only at or above the shade height.
			if (!this.open && !occludes && ++this.gap >= reopen && runs.y - 1 >= this.reopenAboveY) {
				this.open = true;
				this.level = 15;
			}
			// The level is read before an occluder closes the column, so a solid block carries the
			// sky of the cell above it.
			int sky = this.open ? this.level : 0;
			if (occludes) {
				this.open = false;
				this.gap = 0;
				this.dimmingRun = null;
			} else if (this.open) {
				int dims = state.getLightBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
				if (dims > 0) {
					// A run of the same translucent block keeps the sky level read at its top.
					if (state != this.dimmingRun) {
						this.dimmingRun = state;
						this.dimmingRunSky = sky;
					}
					// Every block in a run of one translucent state keeps the level read at its
					// top, so RunBuilder can merge the run into one point.
					sky = this.dimmingRunSky;
					this.level = Math.max(0, this.level - dims);
				} else {
					this.dimmingRun = null;
				}
			}
			runs.add(state, biome, sky, state.getLightEmission(), 1);
		}

		/** Emits {@code count} solid blocks; only the topmost gets the sky level above it. */
		void emitSolid(RunBuilder runs, BlockState state, Holder<Biome> biome, int count) {
			if (count <= 0) {
				return;
			}
			int sky = this.open ? this.level : 0;
			this.open = false;
			this.gap = 0;
			this.dimmingRun = null;
			runs.add(state, biome, sky, state.getLightEmission(), 1);
			if (count > 1) {
				// Only the topmost solid block sees the sky; the rest get 0.
				runs.add(state, biome, 0, state.getLightEmission(), count - 1);
			}
		}

		/**
		 * Emits {@code count} open cells: dark until the reopen distance is reached, fully lit
		 * below that, split into at most two runs.
		 */
		void emitOpen(RunBuilder runs, BlockState state, Holder<Biome> biome, int count, int reopen) {
			if (count <= 0) {
				return;
			}
			this.dimmingRun = null;
			if (this.open) {
				runs.add(state, biome, this.level, 0, count);
				return;
			}
			// Cells that stay dark before the one whose gap reaches reopen. With reopen 8 and gap
			// 3, four cells are dark and the fifth is lit, as emitBlock would do block by block.
			int dark = Math.min(count, Math.max(0, reopen - this.gap - 1));
			// runs.y - 1 - dark is the Y of the first cell that would be lit.
			if (dark < count && runs.y - 1 - dark < this.reopenAboveY) {
				dark = count; // the reopening cell would lie below the shade height
			}
			if (dark > 0) {
				runs.add(state, biome, 0, 0, dark);
			}
			this.gap += count;
			if (count > dark) {
				this.open = true;
				this.level = 15;
				runs.add(state, biome, 15, 0, count - dark);
			}
		}
	}

	/** Merges per-block samples into data point runs, top first. */
	private final class RunBuilder {

		private final int minY;
		private final int maxY;
		private final List<DhApiTerrainDataPoint> points = new ArrayList<>(8);

		private int y;

		@Nullable
		private BlockState state;
		private int tint = -1;
		private Holder<Biome> biome;
		private int sky;
		private int light;
		private int runTop;
		private int runBottom;

		RunBuilder(int minY, int maxY, int startY) {
			this.minY = minY;
			this.maxY = maxY;
			this.y = startY;
		}

		void add(BlockState state, Holder<Biome> biome, int sky, int light, int count) {
			add(state, -1, biome, sky, light, count);
		}

		/** Adds the next {@code count} positions downward, clipped to the builder's range. */
		void add(BlockState state, int tint, Holder<Biome> biome, int sky, int light, int count) {
			int top = Math.min(this.y, this.maxY);
			// The full count is consumed even where it is clipped away, so later samples keep
			// their Y.
			this.y -= count;
			int bottom = Math.max(this.y, this.minY);
			if (top <= bottom) {
				return;
			}
			// States and biomes are compared by identity, and any difference starts a new run.
			if (this.state != null && (state != this.state || tint != this.tint || biome != this.biome ||
				sky != this.sky || light != this.light)) {
				flush();
			}
			if (this.state == null) {
				this.state = state;
				this.tint = tint;
				this.biome = biome;
				this.sky = sky;
				this.light = light;
				this.runTop = top;
			}
			this.runBottom = bottom;
		}

		private void flush() {
			// Run bounds are stored relative to the builder's minY.
			this.points.add(BccCubicDhWorldGenerator.this.point(this.state, this.tint, this.biome, this.sky, this.light,
				this.runBottom - this.minY, this.runTop - this.minY));
			this.state = null;
			this.tint = -1;
		}

		/** Flushes the pending run and fills any uncovered space at the bottom with lit air. */
		List<DhApiTerrainDataPoint> finish() {
			Holder<Biome> lastBiome = this.biome;
			if (this.state != null) {
				flush();
			}
			// The last point's bottom, relative to minY, is the height still uncovered below. With
			// no points it is the whole range.
			int covered = this.points.isEmpty() ? this.maxY - this.minY : this.points.get(this.points.size() - 1).bottomYBlockPos;
			if (covered > 0) {
				// The uncovered bottom is filled with air at full sky, in the last run's biome or
				// the default one.
				this.points.add(BccCubicDhWorldGenerator.this.point(BccCubicDhWorldGenerator.this.air, lastBiome != null ? lastBiome : BccCubicDhWorldGenerator.this.defaultBiome, 15, 0, 0, covered));
			}
			return this.points;
		}
	}
}
