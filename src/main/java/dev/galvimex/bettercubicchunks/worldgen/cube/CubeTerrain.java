package dev.galvimex.bettercubicchunks.worldgen.cube;

import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Noise terrain for the cube world: every face column gets a surface height
 * above a paved solid base, dressed with grass, dirt, sand and stone, with
 * optional noise caves carved below the surface.
 */
public class CubeTerrain {

    /** Deepest point below the surface that caves are carved at. */
    public static final int CAVE_MAX_DEPTH = 512;

    /** Spaghetti caves open where both twist fields are within this of zero. */
    private static final double CAVE_THRESHOLD = 0.08;

    /**
     * @param log      trunk material
     * @param leaves   canopy material
     * @param minTrunk shortest trunk
     * @param maxTrunk tallest trunk
     */
    public record Tree(BlockState log, BlockState leaves, int minTrunk, int maxTrunk) {
        public static final Tree OAK = new Tree(
                Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(), 4, 6);
    }

    /** Depth below the surface beyond which stone becomes deepslate. */
    public static final int DEEPSLATE_DEPTH = 128;
    /**
     * Lowest surface height the noise produces.
     */
    public static final int MIN_HEIGHT = -12;

    /** Sentinel for "no water anywhere in this column". */
    public static final int NO_WATER = Integer.MIN_VALUE;

    /** Base value for columns outside the rounded square; they get no ground. */
    public static final int NO_SURFACE = -(1 << 30);

    /** Layers of filler material under the top block before stone begins. */
    public static final int FILLER_DEPTH = 3;
    /**
     * Width in blocks of the height fade at the square's edge.
     */
    private static final int EDGE_FADE = 96;
    /**
     * Lattice points per axis; at 4-block steps, five span a section edge to edge.
     */
    private static final int LATTICE = 5;
    private static final int LATTICE_SIZE = LATTICE * LATTICE * LATTICE;

    protected final CubeWorldSettings settings;
    protected final int solidHalf;
    protected final int edgeRadius;
    private final int maxHeight;
    private final int minHeight;
    private final int snowLine;
    private final CubeNoise continental;
    private final CubeNoise hills;
    private final CubeNoise ridges;
    private final CubeNoise cheese;
    private final CubeNoise spaghettiA;
    private final CubeNoise spaghettiB;
    private final CubeNoise forest;

    /** Description of one surface column, filled in by {@link #cell}. */
    public static final class Cell {
        /** The paving floor's cell top, local ({@link #NO_SURFACE} off the square). */
        public int base;
        /** The surface's height above the base. */
        public int height;
        /** The waterline above the base, or {@link #NO_WATER} for dry land. */
        public int water = NO_WATER;
        /** Whether the top water block is ice. */
        public boolean frozen;
        /**
         * These defaults match reset.
         */
        public BlockState top = Blocks.GRASS_BLOCK.defaultBlockState();
        public BlockState filler = Blocks.DIRT.defaultBlockState();
        /** The biome over this column, if set. */
        @Nullable
        public Holder<Biome> biome;
        /**
         * Woodland-ness from forestness, in [0, 1].
         */
        public double forest;
        /** The tree type that may grow on this column, or null. */
        @Nullable
        public Tree tree;

        public boolean hasWater() {
            // A waterline at or below the ground counts as dry.
            return water != NO_WATER && water > height;
        }

        /** Water cells above the surface at this column (0 = dry). */
        public int waterDepth() {
            // Water 5 over height 2 gives 3.
            return hasWater() ? water - height : 0;
        }

        /** Back to the cleared state {@link #describe} starts every column from. */
        public void reset() {
            base = 0;
            height = 0;
            water = NO_WATER;
            frozen = false;
            top = Blocks.GRASS_BLOCK.defaultBlockState();
            filler = Blocks.DIRT.defaultBlockState();
            biome = null;
            forest = 0.0;
            tree = null;
        }
    }
    /**
     * One Cell per thread, shared by height, surfaceTop and columnGround. Each call overwrites it,
     * so read results before the next call on the same thread.
     */
    private final ThreadLocal<Cell> scratch = ThreadLocal.withInitial(Cell::new);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState SAND = Blocks.SAND.defaultBlockState();

    private static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState SNOW = Blocks.SNOW_BLOCK.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();

    public CubeTerrain(CubeWorldSettings settings, long seed) {
        // Default range is terrainHeight down to MIN_HEIGHT.
        this(settings, seed, settings.terrainHeight(), MIN_HEIGHT);
    }

    /** Lets subclasses pick the height range; {@code minHeight} is clamped to at most 0. */
    protected CubeTerrain(CubeWorldSettings settings, long seed, int maxHeight, int minHeight) {
        this.settings = settings;
        this.solidHalf = settings.solidHalf();
        this.edgeRadius = settings.edgeRadius();
        this.maxHeight = maxHeight;
        // A positive minHeight is stored as 0.
        this.minHeight = Math.min(0, minHeight);
        // 72% of terrainHeight, truncated: 256 gives 184.
        this.snowLine = (int) (settings.terrainHeight() * 0.72);
        // Distinct salts keep the seven fields independent under one seed.
        this.continental = new CubeNoise(seed, 0x1, 4);
        this.hills = new CubeNoise(seed, 0x2, 3);
        this.ridges = new CubeNoise(seed, 0x3, 3);
        this.cheese = new CubeNoise(seed, 0x4, 2);
        this.spaghettiA = new CubeNoise(seed, 0x5, 1);
        this.spaghettiB = new CubeNoise(seed, 0x6, 1);
        this.forest = new CubeNoise(seed, 0x7, 2);
    }

    public CubeWorldSettings settings() {
        return settings;
    }

    public int solidHalf() {
        return solidHalf;
    }

    /** Upper bound of the surface height above the base. */
    public int maxHeight() {
        return maxHeight;
    }

    /** Lower bound of the surface height above the base. */
    public int minHeight() {
        return minHeight;
    }

    /**
     * Top of the solid base for a column (local frame): {@code solidHalf - 1}
     * over the interior, rounded off over {@code edgeRadius} at the rim, and
     * {@link #NO_SURFACE} beyond it.
     */
    public int baseTop(CubeFrame face, int u, int v) {
        // Without a radius every column, even outside the square, gets the full base, and none is
        // NO_SURFACE.
        if (this.edgeRadius <= 0) {
            return this.solidHalf - 1;
        }
        double inner = this.solidHalf - this.edgeRadius;
        // Measured from block centres, so u and -u - 1 round off alike.
        double du = Math.max(0.0, Math.abs(u + 0.5) - inner);
        double dv = Math.max(0.0, Math.abs(v + 0.5) - inner);
        if (du == 0.0 && dv == 0.0) {
            return this.solidHalf - 1;
        }
        double q = (double)this.edgeRadius * (double)this.edgeRadius - du * du - dv * dv;
        if (q <= 0.0) {
            return NO_SURFACE;
        }
        // Distance inside the rounded corner's circle. With solidHalf 100, edgeRadius 10, u = 95
        // and v = 0, inner is 90, du is 5.5 and q is 100 - 30.25 = 69.75. That gives floor(98.35)
        // - 1 = 97, against 99 in the interior.
        return (int)Math.floor(inner + Math.sqrt(q)) - 1;
    }

    /**
     * Describes a column into {@code out} and sets its base; false when
     * {@link #describe} declined the column.
     */
    public final boolean cell(CubeFrame face, int u, int v, int columnBlocks, Cell out) {
        // Order matters: describe resets out, base included, so base can only be written after it.
        if (!describe(face, u, v, columnBlocks, out)) {
            return false;
        }
        out.base = baseTop(face, u, v);
        return true;
    }

    /**
     * The subclass hook underneath {@link #cell}: fills {@code out}'s content
     * fields for a column, starting from a clean slate ({@link Cell#reset}).
     * The base model's content is the noise terrain; subclasses may
     * substitute their own and return false to leave a column undescribed.
     */
    protected boolean describe(CubeFrame face, int u, int v, int columnBlocks, Cell out) {
        // Cells are reused from the scratch and the section cache, so stale fields must be cleared
        // first.
        out.reset();
        int h = noiseHeight(face, u, v);
        out.height = h;
        out.top = material(0, h);
        // Same cutoff as material's sand rule, so both paths agree.
        out.filler = h < -2 ? SAND : DIRT;
        out.forest = forestness(face, u, v);
        // Trees go only on grassy heights.
        out.tree = grassAt(h) ? Tree.OAK : null;
        return true;
    }

    private int noiseHeight(CubeFrame face, int u, int v) {
        double fu = u + 0.5;
        double fv = v + 0.5;
        // Each face reads its own distant slice of the 3D noise along y, so faces don't repeat
        // each other.
        double fy = face.ordinal() * 1_000_003.0;
        // Landmass: low frequency, so oceans and plains span the face.
        double c = this.continental.fbm(fu / 1400.0, fy, fv / 1400.0);
        double hill = this.hills.fbm(fu / 160.0, fy, fv / 160.0);
        // Ridged mountains, raised only where the continental value is high.
        double ridge = 1.0 - Math.abs(this.ridges.fbm(fu / 520.0, fy, fv / 520.0));
        // Squaring narrows the crests: 0.9 becomes 0.81 and 0.5 becomes 0.25.
        ridge *= ridge;
        double mountains = CubeNoise.smoothstep(0.05, 0.55, c);
        int top = this.settings.terrainHeight();
        // At c = 0 and hill = 0 the height is 10. The ridge term adds up to top - 40 where ridge
        // and mountains both reach 1.
        double h = 10.0 + 22.0 * c + 12.0 * hill + ridge * mountains * (top - 40.0);
        // Fade the height to zero toward the square's edge.
        double edge = Math.min(this.solidHalf - Math.abs(fu), this.solidHalf - Math.abs(fv));
        // Only the outermost ring is forced flat. With solidHalf 100, u = 98 has edge 1.5 and is
        // kept, while u = 99 has 0.5.
        if (edge < 1.5) {
            return 0;
        }
        // Height ramps up from the rim over EDGE_FADE blocks.
        h *= CubeNoise.smoothstep(0.0, EDGE_FADE, edge);
        int result = (int)Math.round(h);
        // Clamped to MIN_HEIGHT and terrainHeight, not to the minHeight and maxHeight fields.
        return result < MIN_HEIGHT ? MIN_HEIGHT : Math.min(result, top);
    }

    /** The surface height above the local paving floor, in blocks. */
    public int height(CubeFrame face, int u, int v) {
        CubeTerrain.Cell cell = this.scratch.get();
        this.cell(face, u, v, 1, cell);
        return cell.height;
    }

    /** Local cell top of the surface ({@link #NO_SURFACE} off the square). */
    public int surfaceTop(CubeFrame face, int u, int v) {
        CubeTerrain.Cell cell = this.scratch.get();
        this.cell(face, u, v, 1, cell);
        // Height must not be added to the sentinel.
        return cell.base == NO_SURFACE ? NO_SURFACE : cell.base + cell.height;
    }

    /** Woodland-ness in {@code [0, 1]}: a low-frequency field so real stands form. */
    public double forestness(CubeFrame face, int u, int v) {
        // Uses the same per-face offset, shifted by 500 more.
        double fy = face.ordinal() * 1_000_003.0 + 500.0;
        return CubeNoise.smoothstep(-0.15, 0.35, this.forest.fbm((u + 0.5) / 330.0, fy, (v + 0.5) / 330.0));
    }

    /** Whether a column at height {@code h} is grassy: at or above 0 and below the snow line. */
    public boolean grassAt(int h) {
        return h >= 0 && h < this.snowLine;
    }

    /**
     * Material {@code depth} blocks below a surface at height {@code h}
     * (below 0 = air): the surface dressing within {@value #FILLER_DEPTH}
     * blocks, stone below — sandstone near the top under sand — and
     * deepslate below {@value #DEEPSLATE_DEPTH}.
     */
    public BlockState material(int depth, int h) {
        if (depth < 0) {
            return AIR;
        }
        if (depth > DEEPSLATE_DEPTH) {
            return DEEPSLATE;
        }
        if (depth > FILLER_DEPTH) {
            return h < -2 && depth < 10 ? SANDSTONE : STONE;
        }
        if (h < -2) {
            return SAND;
        }
        if (depth == 0) {
            // h at or above snowLine is snow, 0 up to it is grass, and -2 and -1 are gravel.
            // Anything lower has already returned sand.
            return h >= this.snowLine ? SNOW : h >= 0 ? GRASS : GRAVEL;
        }
        return DIRT;
    }

    /** The solid there — dressing, filler, or stone as warranted. */
    public BlockState blockAt(CubeTerrain.Cell cell, int depth) {
        if (depth < 0) {
            return AIR;
        }
        if (depth == 0) {
            return cell.top;
        }
        if (depth <= FILLER_DEPTH) {
            return cell.filler;
        }
        if (depth > DEEPSLATE_DEPTH) {
            return DEEPSLATE;
        }
        // Compared by reference with the SAND constant that describe stores. This mirrors
        // material's h < -2 rule, giving sandstone at depths 4 to 9.
        return cell.filler == SAND && depth < 10 ? SANDSTONE : STONE;
    }

    /** Water at {@code depthBelowSurface} cells under the waterline; the top cell is ice when frozen. */
    public static BlockState waterBlock(CubeTerrain.Cell cell, int depthBelowSurface) {
        return depthBelowSurface == 0 && cell.frozen ? ICE : WATER;
    }

    // ── Caves ──────────────────────────────────────────────────────────────

    /**
     * Whether the block {@code depth} blocks below the surface is carved out:
     * by cheese caverns or spaghetti tunnels, never within
     * {@value #FILLER_DEPTH} blocks of the surface.
     */
    private boolean carved(double cheeseValue, double a, double b, int depth) {
        // Together with the 0.60 test at depth 6, cheese opens at depths 3 to 5 only above 0.78.
        // The depth test on that branch always passes after this guard.
        if (depth < FILLER_DEPTH) {
            return false;
        }
        // Cheese caverns; only the strongest values open close to the surface.
        if (cheeseValue > 0.60 && depth >= 6) {
            return true;
        }
        if (cheeseValue > 0.78 && depth >= FILLER_DEPTH) {
            return true;
        }
        // Spaghetti: two independent twist fields, carving where both are
        // near zero — tubes along the intersection of their zero sets.
        return Math.abs(a) < CAVE_THRESHOLD && Math.abs(b) < CAVE_THRESHOLD;
    }

    /**
     * Samples the cave fields on a {@value #LATTICE}³ lattice stepped 4
     * blocks from the section's corner; {@link #sample} interpolates each
     * block from its 8 surrounding samples.
     */
    private void caveLattice(int x0, int y0, int z0, double[] cheeseOut, double[] aOut, double[] bOut) {
        // Five samples per axis at offsets 0, 4, 8, 12 and 16. The last sits on the next section's
        // corner, so blocks 12 to 15 have an upper neighbour. Order is x, then y, then z, matching
        // latticeIndex.
        int i = 0;
        for (int lx = 0; lx < LATTICE; lx++) {
            double x = x0 + lx * 4.0;
            for (int ly = 0; ly < LATTICE; ly++) {
                double y = y0 + ly * 4.0;
                for (int lz = 0; lz < LATTICE; lz++) {
                    double z = z0 + lz * 4.0;
                    cheeseOut[i] = this.cheese.fbm(x / 44.0, y / 44.0, z / 44.0);
                    aOut[i] = this.spaghettiA.noise(x / 30.0, y / 30.0, z / 30.0);
                    bOut[i] = this.spaghettiB.noise(x / 30.0, y / 30.0, z / 30.0);
                    i++;
                }
            }
        }
    }

    /**
     * x varies slowest and z fastest, the order caveLattice writes in.
     */
    private static int latticeIndex(int lx, int ly, int lz) {
        return (lx * LATTICE + ly) * LATTICE + lz;
    }

    /** Trilinear interpolation of the lattice at a block inside the section. */
    private static double sample(double[] lattice, int bx, int by, int bz) {
        // bx, by and bz must be section-local, 0 to 15. Cells 0 to 3 keep cx + 1 within the
        // 5-point lattice.
        int cx = bx >> 2;
        int cy = by >> 2;
        int cz = bz >> 2;
        // Fraction of the block centre between samples: block 5 is cell 1 with t = 1.5 * 0.25 =
        // 0.375, that is (5.5 - 4) / 4.
        double tx = ((bx & 3) + 0.5) * 0.25;
        double ty = ((by & 3) + 0.5) * 0.25;
        double tz = ((bz & 3) + 0.5) * 0.25;
        double c000 = lattice[latticeIndex(cx, cy, cz)];
        double c001 = lattice[latticeIndex(cx, cy, cz + 1)];
        double c010 = lattice[latticeIndex(cx, cy + 1, cz)];
        double c011 = lattice[latticeIndex(cx, cy + 1, cz + 1)];
        double c100 = lattice[latticeIndex(cx + 1, cy, cz)];
        double c101 = lattice[latticeIndex(cx + 1, cy, cz + 1)];
        double c110 = lattice[latticeIndex(cx + 1, cy + 1, cz)];
        double c111 = lattice[latticeIndex(cx + 1, cy + 1, cz + 1)];
        double c00 = c000 + (c001 - c000) * tz;
        double c01 = c010 + (c011 - c010) * tz;
        double c10 = c100 + (c101 - c100) * tz;
        double c11 = c110 + (c111 - c110) * tz;
        double c0 = c00 + (c01 - c00) * ty;
        double c1 = c10 + (c11 - c10) * ty;
        return c0 + (c1 - c0) * tx;
    }

    /** Twice the distance of block {@code b}'s centre from the origin along one axis: {@code 2|b + 0.5|}. */
    private static int twiceAbs(int b) {
        // Block 3 gives 7 (centre 3.5) and block -4 also gives 7 (centre -3.5), so mirrored blocks
        // match.
        return b >= 0 ? 2 * b + 1 : -2 * b - 1;
    }

    /** The smallest {@link #twiceAbs} over blocks in {@code [lo, hi]}. */
    private static int twiceMinAbs(int lo, int hi) {
        if (lo <= -1 && hi >= 0) {
            // A range straddling 0 holds blocks -1 and 0, whose centres are both half a block out.
            return 1;
        }
        return Math.min(twiceAbs(lo), twiceAbs(hi));
    }

    /** The largest {@link #twiceAbs} over blocks in {@code [lo, hi]}. */
    private static int twiceMaxAbs(int lo, int hi) {
        return Math.max(twiceAbs(lo), twiceAbs(hi));
    }

    /** Lower bound on the depth below the surface anywhere in the box. */
    public int minDepthOfBox(int x0, int x1, int y0, int y1, int z0, int z1) {
        int twiceMax = Math.max(twiceMaxAbs(x0, x1), Math.max(twiceMaxAbs(y0, y1), twiceMaxAbs(z0, z1)));
        // (twiceMax - 1) / 2 turns back into the largest block offset on any axis: b for b >= 0
        // and -b - 1 below, so -5 gives 9 and then 4. The bound takes the rim's lowest base,
        // solidHalf - 1 - edgeRadius, adds the lowest height and subtracts that offset.
        return this.solidHalf - 1 - this.edgeRadius + this.minHeight - (twiceMax - 1) / 2;
    }

    /** Upper bound on the depth below the surface anywhere in the box; negative means all sky. */
    public int maxDepthOfBox(int x0, int x1, int y0, int y1, int z0, int z1) {
        int twiceMin = Math.max(twiceMinAbs(x0, x1), Math.max(twiceMinAbs(y0, y1), twiceMinAbs(z0, z1)));
        // Highest base plus tallest height, minus the offset the box must reach on its nearest
        // axis. Below 0 the whole box lies above any surface.
        return this.solidHalf - 1 + this.maxHeight - (twiceMin - 1) / 2;
    }

    /** Lower bound on the depth anywhere in the 16³ section. */
    public int minDepth(int sectionX, int sectionY, int sectionZ) {
        return this.minDepthOfBox(sectionX << 4, (sectionX << 4) + 15,
                sectionY << 4, (sectionY << 4) + 15,
                sectionZ << 4, (sectionZ << 4) + 15);
    }

    public int maxDepth(int sectionX, int sectionY, int sectionZ) {
        return this.maxDepthOfBox(sectionX << 4, (sectionX << 4) + 15,
                sectionY << 4, (sectionY << 4) + 15,
                sectionZ << 4, (sectionZ << 4) + 15);
    }

    /** Whether the cubic section holds nothing but air — safe to leave unmaterialised. */
    public boolean isSky(int sectionX, int sectionY, int sectionZ) {
        return this.maxDepth(sectionX, sectionY, sectionZ) < 0;
    }

    // ── Generation ─────────────────────────────────────────────────────────

    /**
     * Size of the per-section column cache: cell ({@code u, v}) of face
     * {@code face} sits at {@code face.ordinal() << 8 | (u & 15) << 4 | (v & 15)}.
     */
    private static final int CELL_COUNT = 6 * 16 * 16;

    /**
     * Fills a chunk's sections: all-sky sections are skipped, sections deep
     * below the surface are filled whole with deepslate, and the rest are
     * filled block by block.
     */
    public void fill(ChunkAccess chunk, Registry<Biome> biomes, Holder<Biome> biome) {
        LevelHeightAccessor window = chunk.getHeightAccessorForGeneration();
        int minSection = window.getMinSection();
        int maxSectionExclusive = window.getMaxSection();
        int sectionX = chunk.getPos().x;
        int sectionZ = chunk.getPos().z;
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        // Scratch arrays, allocated lazily at the first mixed section and
        // reused by every mixed section of the fill.
        Cell[] cells = null;
        double[] latticeCheese = null;
        double[] latticeA = null;
        double[] latticeB = null;

        for (int sectionY = minSection; sectionY < maxSectionExclusive; sectionY++) {
            int maxDepth = this.maxDepth(sectionX, sectionY, sectionZ);
            // Sections whose maximum depth is negative are left untouched.
            if (maxDepth >= 0) {
                int minDepth = this.minDepth(sectionX, sectionY, sectionZ);
                // Section Y is converted to block Y, which getSectionIndex expects.
                int index = chunk.getSectionIndex(sectionY << 4);
                // Past both depths every block is deepslate and none can be carved, so the section
                // is installed whole without sampling. The limit here is 512.
                if (minDepth > Math.max(CAVE_MAX_DEPTH, DEEPSLATE_DEPTH)) {
                    this.installSolid(chunk, index, DEEPSLATE, biomes, biome, surface, floor, sectionY);
                    continue; // caves never reach this deep
                }
                LevelChunkSection section = chunk.getSection(index);
                // These arrays are shared by all mixed sections of this chunk. Cells are reused,
                // but they are refilled per section because known starts fresh.
                if (cells == null) {
                    cells = new Cell[CELL_COUNT];
                    latticeCheese = new double[LATTICE_SIZE];
                    latticeA = new double[LATTICE_SIZE];
                    latticeB = new double[LATTICE_SIZE];
                }
                // Caves are carved only when the setting is on and some block may lie within
                // CAVE_MAX_DEPTH.
                boolean caves = this.settings.caves() && minDepth <= CAVE_MAX_DEPTH;
                this.fillMixed(section, sectionX, sectionY, sectionZ, caves, cells, latticeCheese, latticeA, latticeB, surface, floor);
            }
        }
    }

    /** Installs a section made entirely of one block state. */
    private void installSolid(
            ChunkAccess chunk,
            int index,
            BlockState state,
            Registry<Biome> biomes,
            Holder<Biome> biome,
            Heightmap surface,
            Heightmap floor,
            int sectionY) {
        PalettedContainer<BlockState> states = new PalettedContainer(Block.BLOCK_STATE_REGISTRY, state, PalettedContainer.Strategy.SECTION_STATES);
        PalettedContainer<Holder<Biome>> sectionBiomes = new PalettedContainer(biomes.asHolderIdMap(), biome, PalettedContainer.Strategy.SECTION_BIOMES);
        ((ICubicColumn)chunk).bcc$installSection(index, new LevelChunkSection(states, sectionBiomes));
        // Every column is solid up to the section's top block.
        int top = (sectionY << 4) + 15;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                surface.update(x, top, z, state);
                floor.update(x, top, z, state);
            }
        }
    }

    /** Fills a section block by block: ground, carved caves and water. */
    private void fillMixed(
            LevelChunkSection section,
            int sectionX,
            int sectionY,
            int sectionZ,
            boolean caves,
            Cell[] cells,
            double[] latticeCheese,
            double[] latticeA,
            double[] latticeB,
            Heightmap surface,
            Heightmap floor) {
        int x0 = sectionX << 4;
        int y0 = sectionY << 4;
        int z0 = sectionZ << 4;
        // Fresh per section, so cached cells are not carried over from one section to the next.
        boolean[] known = new boolean[CELL_COUNT];
        boolean latticeReady = false;
        for (int lx = 0; lx < 16; lx++) {
            int bx = x0 + lx;
            for (int lz = 0; lz < 16; lz++) {
                int bz = z0 + lz;
                for (int ly = 0; ly < 16; ly++) {
                    int by = y0 + ly;
                    // The frame is found per block because one section can straddle several faces,
                    // which is also why the cell cache is keyed by face.
                    CubeFrame frame = CubeFrame.ofBlock(bx, by, bz);
                    int u = frame.localBlockX(bx, by, bz);
                    int w = frame.localBlockY(bx, by, bz);
                    int v = frame.localBlockZ(bx, by, bz);
                    // Key is the face above bit 8, then the low four bits of u and v. Face 2, u =
                    // 37, v = -1 gives 512 | 80 | 15 = 607. It relies on the u and v that one face
                    // sees inside a section spanning at most 16 values each.
                    int cacheIndex = frame.ordinal() << 8 | (u & 15) << 4 | v & 15;
                    Cell cell = cells[cacheIndex];
                    if (cell == null) {
                        cell = new Cell();
                        cells[cacheIndex] = cell;
                    }
                    if (!known[cacheIndex]) {
                        this.cell(frame, u, v, 1, cell);
                        known[cacheIndex] = true;
                    }
                    if (cell.base == NO_SURFACE) {
                        continue; // off the square: the void's air
                    }
                    // 0 is the top block, positive values go down and negative values are above
                    // the ground.
                    int depth = cell.base + cell.height - w;
                    BlockState state;
                    // Water fills from just above the ground up to base + water. The index counts
                    // down from the waterline, so its top cell is 0.
                    if (depth < 0) {
                        if (cell.water == NO_WATER || w > cell.base + cell.water) {
                            continue; // above both ground and water
                        }
                        // Below the waterline but above the land.
                        state = waterBlock(cell, cell.base + cell.water - w);
                    } else {
                        // The lattice is sampled only at the first block that may be carved, so
                        // sections with no such block skip the noise.
                        if (caves && depth >= FILLER_DEPTH && depth <= CAVE_MAX_DEPTH) {
                            if (!latticeReady) {
                                this.caveLattice(x0, y0, z0, latticeCheese, latticeA, latticeB);
                                latticeReady = true;
                            }
                            if (this.carved(
                                sample(latticeCheese, lx, ly, lz),
                                    sample(latticeA, lx, ly, lz),
                                    sample(latticeB, lx, ly, lz),
                                    depth
                            )) {
                                continue; // carved: left as air
                            }
                        }
                        state = this.blockAt(cell, depth);
                    }
                    // false skips the container's locking.
                    section.setBlockState(lx, ly, lz, state, false);
                    // Heightmaps take column-local x and z with the world Y.
                    surface.update(lx, by, lz, state);
                    floor.update(lx, by, lz, state);
                }
            }
        }
    }

    // ── Cube-registry helpers ──────────────────────────────────────────────

    /**
     * Depth below the surface at an arbitrary block (below 0 = air); off the
     * square a far negative value.
     */
    public int depthAt(int x, int y, int z) {
        CubeFrame frame = CubeFrame.ofBlock(x, y, z);
        int u = frame.localBlockX(x, y, z);
        int w = frame.localBlockY(x, y, z);
        int v = frame.localBlockZ(x, y, z);
        int top = this.surfaceTop(frame, u, v);
        // Off the square this is -(1 << 29), a value distinct from NO_SURFACE.
        return top == NO_SURFACE ? -(1 << 29) : top - w;
    }

    /** Lower bound of the section's depth in whole 16-block cubes, or 0 when it may reach the surface. */
    public int cubeDepth(int cubeX, int cubeY, int cubeZ) {
        int depth = this.minDepth(cubeX, cubeY, cubeZ);
        // Counted in whole cubes: depth 40 gives 2, and any depth up to 0 gives 0.
        return depth <= 0 ? 0 : depth >> 4;
    }

    /**
     * Lowest and highest ground-or-water top over a sampled 3×3 grid of the
     * {@link CubeFrame#UP} chunk column ({@code chunkX, chunkZ}), or
     * {@code null} outside the square or when no sample has ground.
     */
    public int[] columnGround(int chunkX, int chunkZ) {
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        // The chunk column must lie wholly inside [-solidHalf, solidHalf). With solidHalf 100,
        // chunkX 5 (80 to 95) passes, while 6 (96 to 111) and -7 fail.
        if (minX < -this.solidHalf || minX + 15 >= this.solidHalf || minZ < -this.solidHalf || minZ + 15 >= this.solidHalf) {
            return null;
        }
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        CubeTerrain.Cell cell = this.scratch.get();
        // Samples at 0, 7 and 14 on each axis, nine in all.
        for (int x = 0; x < 16; x += 7) {
            for (int z = 0; z < 16; z += 7) {
                this.cell(CubeFrame.UP, minX + x, minZ + z, 1, cell);
                if (cell.base == NO_SURFACE) {
                    continue;
                }
                // One above the higher of the ground and water tops: base 99 with height 20 and no
                // water gives 120.
                int ground = cell.base + 1 + Math.max(cell.height, cell.hasWater() ? cell.water : cell.height);
                lowest = Math.min(lowest, ground);
                highest = Math.max(highest, ground);
            }
        }
        // Null when all nine samples are off the square.
        return lowest == Integer.MAX_VALUE ? null : new int[] {lowest, highest};
    }
}
