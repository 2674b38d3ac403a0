package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Splits the final density into its interpolated parts, sampled once per cell corner, and the
 * rest, evaluated per block, to find the solid runs of block columns for cave-aware LODs.
 */
final class DensityRuns {

	/** The final density with every interpolated part replaced by a lookup into the corner grid. */
	private final DensityFunction perBlock;
	/** One corner function per interpolated part of {@linkplain #perBlock}, in walk order. */
	private final DensityFunction[] corners;
	/** The cell size the corner lookups snap to. */
	private final int cellWidth;
	private final int cellHeight;

	private DensityRuns(DensityFunction perBlock, DensityFunction[] corners, int cellWidth, int cellHeight) {
		this.perBlock = perBlock;
		this.corners = corners;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	/**
	 * Takes the final density apart, or returns {@code null} when it has no interpolated parts
	 * or cannot be taken apart consistently.
	 */
	@Nullable
	static DensityRuns of(RandomState randomState, int cellWidth, int cellHeight) {
		try {
			DensityFunction density = randomState.router().finalDensity();
			List<DensityFunction> plain = new ArrayList<>();
			density.mapAll(function -> {
				if (isInterpolated(function)) {
					plain.add(((DensityFunctions.MarkerOrMarked) function).wrapped());
				}
				return function;
			});
			if (plain.isEmpty()) {
				return null;
			}

			// Replace each interpolated part by a lookup into the sampled corner grid and unwrap
			// every other marker; the lookups are counted to check both walks agree.
			List<DensityFunction> seen = new ArrayList<>();
			int width = Math.max(1, cellWidth);
			int height = Math.max(1, cellHeight);
			DensityFunction perBlock = density.mapAll(function -> {
				if (function instanceof DensityFunctions.MarkerOrMarked marker) {
					if (isInterpolated(marker)) {
						seen.add(marker);
						return new GridLookup(seen.size() - 1, marker, width, height);
					}
					return marker.wrapped();
				}
				// Resolve holder references to the function they hold.
				if (function instanceof DensityFunctions.HolderHolder holder) {
					return holder.function().value();
				}
				return function;
			});
			if (seen.size() != plain.size()) {
				BetterCubicChunks.LOGGER.warn(
					"The final density walked differently twice ({} and {} interpolated parts); cave LODs are probed instead",
					plain.size(), seen.size());
				return null;
			}

			DensityFunction[] corners = new DensityFunction[plain.size()];
			for (int i = 0; i < corners.length; i++) {
				corners[i] = ColumnClimate.rememberColumns(plain.get(i));
			}
			return new DensityRuns(perBlock, corners, width, height);
		} catch (RuntimeException e) {
			BetterCubicChunks.LOGGER.warn("Could not take the final density apart for cave LODs; they are probed instead", e);
			return null;
		}
	}

	private static boolean isInterpolated(DensityFunction function) {
		if (function instanceof DensityFunctions.MarkerOrMarked marker) {
			Object type = marker.type();
			return type instanceof StringRepresentable named
				&& named.getSerializedName().equals("interpolated");
		}
		return false;
	}

	/**
	 * The solid runs of every column of a square footprint, as {@code bottomY} (inclusive),
	 * {@code topY} (exclusive) pairs, or {@code null} for a column without solid blocks.
	 *
	 * @param stride the distance between neighbouring sampled columns
	 */
	int[][] runs(int minBlockX, int minBlockZ, int width, int stride, int fromY, int toY) {
		int[][] out = new int[width * width][];
		if (toY <= fromY) {
			return out;
		}
		Grid grid = sample(minBlockX, minBlockZ, width * stride, fromY, toY);
		CURRENT.set(grid);
		try {
			IntArrayList runs = new IntArrayList();
			for (int x = 0; x < width; x++) {
				int blockX = minBlockX + x * stride;
				for (int z = 0; z < width; z++) {
					int blockZ = minBlockZ + z * stride;
					runs.clear();
					int runBottom = Integer.MIN_VALUE;
					for (int y = fromY; y < toY; y++) {
						boolean solid = perBlock.compute(new DensityFunction.SinglePointContext(blockX, y, blockZ)) > 0.0;
						if (solid) {
							if (runBottom == Integer.MIN_VALUE) {
								runBottom = y;
							}
						} else if (runBottom != Integer.MIN_VALUE) {
							runs.add(runBottom);
							runs.add(y);
							runBottom = Integer.MIN_VALUE;
						}
					}
					if (runBottom != Integer.MIN_VALUE) {
						runs.add(runBottom);
						runs.add(toY);
					}
					out[x + width * z] = runs.isEmpty() ? null : runs.toIntArray();
				}
			}
			return out;
		} finally {
			CURRENT.remove();
		}
	}

	/** Samples every corner function on the cell-corner lattice covering the footprint. */
	private Grid sample(int minBlockX, int minBlockZ, int size, int fromY, int toY) {
		int cx0 = Math.floorDiv(minBlockX, cellWidth);
		int cx1 = Math.floorDiv(minBlockX + size - 1, cellWidth) + 1;
		int cz0 = Math.floorDiv(minBlockZ, cellWidth);
		int cz1 = Math.floorDiv(minBlockZ + size - 1, cellWidth) + 1;
		int cy0 = Math.floorDiv(fromY, cellHeight);
		int cy1 = Math.floorDiv(toY - 1, cellHeight) + 1;
		int nx = cx1 - cx0 + 1;
		int ny = cy1 - cy0 + 1;
		int nz = cz1 - cz0 + 1;

		double[][] values = new double[corners.length][nx * ny * nz];
		for (int ix = 0; ix < nx; ix++) {
			int blockX = (cx0 + ix) * cellWidth;
			for (int iz = 0; iz < nz; iz++) {
				int blockZ = (cz0 + iz) * cellWidth;
				int base = (ix * nz + iz) * ny;
				for (int iy = 0; iy < ny; iy++) {
					DensityFunction.SinglePointContext context =
						new DensityFunction.SinglePointContext(blockX, (cy0 + iy) * cellHeight, blockZ);
					for (int f = 0; f < corners.length; f++) {
						values[f][base + iy] = corners[f].compute(context);
					}
				}
			}
		}
		return new Grid(cx0 * cellWidth, cy0 * cellHeight, cz0 * cellWidth, nx, ny, nz, values);
	}

	/** Corner values on the grid lines enclosing a rectangle of block columns at every Y. */
	private record Grid(int originX, int originY, int originZ, int nx, int ny, int nz, double[][] values) {
	}

	/** The grid the lookups read on this thread while {@link #runs} is sampling. */
	private static final ThreadLocal<Grid> CURRENT = new ThreadLocal<>();

	private static final class GridLookup implements DensityFunction {
		private final int part;
		private final DensityFunction marker;
		private final int cellWidth;
		private final int cellHeight;

		GridLookup(int part, DensityFunction marker, int cellWidth, int cellHeight) {
			this.part = part;
			this.marker = marker;
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
		}

		@Override
		public double compute(DensityFunction.FunctionContext context) {
			Grid grid = CURRENT.get();
			if (grid == null) {
				return marker.compute(context);
			}
			int bx = context.blockX() - grid.originX();
			int by = context.blockY() - grid.originY();
			int bz = context.blockZ() - grid.originZ();
			int cx = Math.min(grid.nx() - 2, Math.max(0, bx / cellWidth));
			int cy = Math.min(grid.ny() - 2, Math.max(0, by / cellHeight));
			int cz = Math.min(grid.nz() - 2, Math.max(0, bz / cellWidth));
			// Trilinear interpolation between the eight corners of the enclosing cell.
			double fx = (double) (bx - cx * cellWidth) / cellWidth;
			double fy = (double) (by - cy * cellHeight) / cellHeight;
			double fz = (double) (bz - cz * cellWidth) / cellWidth;

			double[] v = grid.values()[part];
			int ny = grid.ny();
			int strideX = grid.nz() * ny;
			int base = (cx * grid.nz() + cz) * ny + cy;
			return Mth.lerp3(fx, fy, fz,
				v[base], v[base + strideX], v[base + 1], v[base + strideX + 1],
				v[base + ny], v[base + strideX + ny], v[base + ny + 1], v[base + strideX + ny + 1]);
		}

		@Override
		public void fillArray(double[] array, DensityFunction.ContextProvider contextProvider) {
			contextProvider.fillAllDirectly(array, this);
		}

		@Override
		public DensityFunction mapAll(DensityFunction.Visitor visitor) {
			return visitor.apply(this);
		}

		@Override
		public double minValue() {
			return marker.minValue();
		}

		@Override
		public double maxValue() {
			return marker.maxValue();
		}

		@Override
		public KeyDispatchDataCodec<? extends DensityFunction> codec() {
			return marker.codec();
		}
	}
}
