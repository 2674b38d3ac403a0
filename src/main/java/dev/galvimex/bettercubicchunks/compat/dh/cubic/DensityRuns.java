package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3532;
import net.minecraft.class_3542;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7138;
import net.minecraft.class_7243;

import org.jetbrains.annotations.Nullable;

/**
 * Splits the final density into its interpolated parts, sampled once per cell corner, and the
 * rest, evaluated per block, to find the solid runs of block columns for cave-aware LODs.
 */
final class DensityRuns {

	/** The final density with every interpolated part replaced by a lookup into the corner grid. */
	private final class_6910 perBlock;
	/** One corner function per interpolated part of {@linkplain #perBlock}, in walk order. */
	private final class_6910[] corners;
	/** The cell size the corner lookups snap to. */
	private final int cellWidth;
	private final int cellHeight;

	private DensityRuns(class_6910 perBlock, class_6910[] corners, int cellWidth, int cellHeight) {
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
	static DensityRuns of(class_7138 randomState, int cellWidth, int cellHeight) {
		try {
			class_6910 density = randomState.method_42370().comp_487();
			List<class_6910> plain = new ArrayList<>();
			density.method_40469(function -> {
				if (isInterpolated(function)) {
					plain.add(((class_6916.class_7052) function).comp_469());
				}
				return function;
			});
			if (plain.isEmpty()) {
				return null;
			}

			// Replace each interpolated part by a lookup into the sampled corner grid and unwrap
			// every other marker; the lookups are counted to check both walks agree.
			List<class_6910> seen = new ArrayList<>();
			int width = Math.max(1, cellWidth);
			int height = Math.max(1, cellHeight);
			class_6910 perBlock = density.method_40469(function -> {
				if (function instanceof class_6916.class_7052 marker) {
					if (isInterpolated(marker)) {
						seen.add(marker);
						return new GridLookup(seen.size() - 1, marker, width, height);
					}
					return marker.comp_469();
				}
				// Resolve holder references to the function they hold.
				if (function instanceof class_6916.class_7051 holder) {
					return holder.comp_468().comp_349();
				}
				return function;
			});
			if (seen.size() != plain.size()) {
				BetterCubicChunks.LOGGER.warn(
					"The final density walked differently twice ({} and {} interpolated parts); cave LODs are probed instead",
					plain.size(), seen.size());
				return null;
			}

			class_6910[] corners = new class_6910[plain.size()];
			for (int i = 0; i < corners.length; i++) {
				corners[i] = ColumnClimate.rememberColumns(plain.get(i));
			}
			return new DensityRuns(perBlock, corners, width, height);
		} catch (RuntimeException e) {
			BetterCubicChunks.LOGGER.warn("Could not take the final density apart for cave LODs; they are probed instead", e);
			return null;
		}
	}

	private static boolean isInterpolated(class_6910 function) {
		if (function instanceof class_6916.class_7052 marker) {
			Object type = marker.comp_383();
			return type instanceof class_3542 named
				&& named.method_15434().equals("interpolated");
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
						boolean solid = perBlock.method_40464(new class_6910.class_6914(blockX, y, blockZ)) > 0.0;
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
					class_6910.class_6914 context =
						new class_6910.class_6914(blockX, (cy0 + iy) * cellHeight, blockZ);
					for (int f = 0; f < corners.length; f++) {
						values[f][base + iy] = corners[f].method_40464(context);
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

	private static final class GridLookup implements class_6910 {
		private final int part;
		private final class_6910 marker;
		private final int cellWidth;
		private final int cellHeight;

		GridLookup(int part, class_6910 marker, int cellWidth, int cellHeight) {
			this.part = part;
			this.marker = marker;
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
		}

		@Override
		public double method_40464(class_6910.class_6912 context) {
			Grid grid = CURRENT.get();
			if (grid == null) {
				return marker.method_40464(context);
			}
			int bx = context.comp_371() - grid.originX();
			int by = context.comp_372() - grid.originY();
			int bz = context.comp_373() - grid.originZ();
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
			return class_3532.method_16438(fx, fy, fz,
				v[base], v[base + strideX], v[base + 1], v[base + strideX + 1],
				v[base + ny], v[base + strideX + ny], v[base + ny + 1], v[base + strideX + ny + 1]);
		}

		@Override
		public void method_40470(double[] array, class_6910.class_6911 contextProvider) {
			contextProvider.method_40478(array, this);
		}

		@Override
		public class_6910 method_40469(class_6910.class_6915 visitor) {
			return visitor.apply(this);
		}

		@Override
		public double comp_377() {
			return marker.comp_377();
		}

		@Override
		public double comp_378() {
			return marker.comp_378();
		}

		@Override
		public class_7243<? extends class_6910> method_41062() {
			return marker.method_41062();
		}
	}
}
