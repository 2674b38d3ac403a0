package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.stack.StackedBand;
import dev.galvimex.bettercubicchunks.chunk.CubicHeightAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.ChunkMapAccessor;
import dev.galvimex.bettercubicchunks.worldgen.ColumnClimate;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link WorldGenRegion} for cube generation: columns in the overlay set are answered by their
 * overlay chunks, other columns by the live level (or a standalone stand-in), and writes are limited
 * to the write radius around the center column and the center's generation window.
 *
 * <p><b>Band mode.</b> With a {@link StackedBand}, the region's height, sea level and dimension type
 * come from the band, outside columns are wrapped in band views, and biomes outside the overlays are
 * sampled from the band's generator.
 */
public final class CubeGenRegion extends WorldGenRegion {
    /**
     * Columns within this Chebyshev distance of the center are reported present by hasChunk,
     * whether or not they are loaded. getChunk still answers any column, from an overlay, the live
     * level or an empty chunk.
     */
    private static final int READ_RADIUS = 8;
    /**
     * Static, so every region shares one 10-second throttle for the missing-column warning. It
     * starts at 0, so the first missing read always passes the throttle.
     */
    private static long lastMissingChunkWarning;

    private final ServerLevel serverLevel;

    private final ChunkAccess center;

    private final CubeOverlay centerOverlay;
    private final Long2ObjectMap<? extends ChunkAccess> overlays;
    private final int writeRadius;
    private final CubeGenWindow window;
    private final long featureSeedBase;
    private final Climate.Sampler climate;
    // Non-null for band mode: supplies the biome source for reads outside the overlay columns.
    @Nullable
    private final StackedBand band;
    private final Registry<Biome> biomeRegistry;
    // Band mode: one cached band view per outside column.
    private final Long2ObjectOpenHashMap<ChunkAccess> wrappedOutside = new Long2ObjectOpenHashMap<>();
    // Nesting depth of placement work.
    private int placementDepth;
    /**
     * Set by beginFeature and mixed into every derivedRandom seed until it is set again.
     */
    private long currentFeatureSalt;
    /**
     * Only the first blocked far write of a region is logged.
     */
    private boolean warnedFarWrite;

    /**
     * Only mutes the log line; the shared throttle timestamp still advances.
     */
    private boolean quietMissingColumns;

    // Owned section range; Integer.MIN_VALUE means no range has been set.
    private int ownerMinSectionY = Integer.MIN_VALUE;
    private int ownerMaxSectionY = Integer.MIN_VALUE;

    // Biomes of quarts outside the overlay columns, cached by quart position.
    private final Long2ObjectOpenHashMap<Holder<Biome>> outsideBiomes = new Long2ObjectOpenHashMap<>();

    /**
     * Standalone mode: stands in for every column outside the overlay set; writes outside the overlay
     * columns are refused and loose entity spawns are accepted without reaching the level.
     */
    @Nullable
    private ChunkAccess standaloneOutside;

    /**
     * Standalone mode: stand {@code outside} in for every column outside the overlay set. Also switches
     * to quiet missing-column reads.
     */
    public void setStandalone(ChunkAccess outside) {
        this.standaloneOutside = outside;
        this.quietMissingColumns = true;
    }

    public boolean isStandalone() {
        return standaloneOutside != null;
    }

    /**
     * Sets the owned section range used for position acceptance. Until this is called, the range is
     * unset and acceptance falls back to the generation window.
     */
    public void setOwnerSections(int minSectionY, int maxSectionY) {
        this.ownerMinSectionY = minSectionY;
        this.ownerMaxSectionY = maxSectionY;
    }

    private boolean isOwnerSection(int sectionY) {
        return sectionY >= ownerMinSectionY && sectionY <= ownerMaxSectionY;
    }

    /**
     * With an owned range set, a position at the region's minimum build height is moved to the
     * motion-blocking surface if that surface lies in an owned section, otherwise {@code null};
     * any other position is returned unchanged.
     */
    @Nullable
    public BlockPos anchorUnplaced(BlockPos pos) {
        // With no owned range, or above the minimum build height, the position is returned as is.
        if (this.ownerMinSectionY == Integer.MIN_VALUE || pos.getY() != this.getMinBuildHeight()) {
            return pos;
        }
        final int surface = this.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        return this.isOwnerSection(SectionPos.blockToSectionCoord(surface))
                ? new BlockPos(pos.getX(), surface, pos.getZ()) : null;
    }

    public void setQuietMissingColumns(boolean quiet) {
        this.quietMissingColumns = quiet;
    }

    public CubeGenRegion(ServerLevel level,
                         CubeScratchChunk center,
                         Long2ObjectMap<CubeScratchChunk> scratches,
                         ChunkStep step,
                         int writeRadius) {
        this(level, center, scratches, step, writeRadius, null);
    }

    public <C extends ChunkAccess & CubeOverlay> CubeGenRegion(ServerLevel level,
                                                               C center,
                                                               Long2ObjectMap<C> overlays,
                                                               ChunkStep step,
                                                               int writeRadius,
                                                               @Nullable StackedBand band) {
        // The base class gets a cache of radius 0 whose only slot is null; column lookups are
        // answered by the overrides below instead.
        super(level, dummyCache(level, center.getPos()), step, center);
        this.serverLevel = level;
        this.center = center;
        this.centerOverlay = center;
        this.overlays = overlays;
        this.writeRadius = writeRadius;
        this.window = center.window();
        this.band = band;
        this.biomeRegistry = center.biomeRegistry();
        // The multiply binds before the XOR. For center chunk (0, 0), toLong is 0, so the base
        // equals the level seed.
        this.featureSeedBase = level.getSeed() ^ center.getPos().toLong() * -7046029254386353131L;
        // Band mode samples climate with the band's sampler so its biomes match the band's
        // generator.
        this.climate = band == null
                ? ColumnClimate.sampler(level.getChunkSource().randomState())
                : band.columnSampler();
    }

    /**
     * Samples the biome at a quart: from the band's generator in band mode, else from the level's
     * generator, using the region's climate sampler.
     */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return this.band != null
                ? this.band.generator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, this.climate)
                : this.serverLevel.getChunkSource().getGenerator().getBiomeSource()
                .getNoiseBiome(quartX, quartY, quartZ, this.climate);
    }

    private static StaticCache2D<GenerationChunkHolder> dummyCache(ServerLevel level, ChunkPos pos) {
        return StaticCache2D.create(pos.x, pos.z, 0, (x, z) -> null);
    }

    public ChunkAccess center() {
        return this.center;
    }

    public CubeGenWindow window() {
        return this.window;
    }

    @Nullable
    public StackedBand band() {
        return this.band;
    }

    /** Band mode: the band's Y offset; 0 when unbanded. */
    public int yShift() {
        return this.band == null ? 0 : this.band.offsetY();
    }

    /** The overlay chunk at a column, or null if the column is not in the overlay set. */
    @Nullable
    public ChunkAccess overlayAt(int chunkX, int chunkZ) {
        return this.overlays.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return this.getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, true);
    }

    @Override
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus requiredStatus, boolean requireChunk) {
        // Overlay columns win in every mode, standalone included.
        ChunkAccess overlay = this.overlays.get(ChunkPos.asLong(x, z));
        if (overlay != null) {
            return overlay;
        }

        // Standalone mode never reads the live level.
        if (this.standaloneOutside != null) {
            return requireChunk ? this.outside(x, z, this.standaloneOutside) : null;
        }

        // Only a holder the chunk map already has is used. requiredStatus is never checked, so its
        // latest chunk may be at any status.
        final ChunkHolder holder = ((ChunkMapAccessor) this.serverLevel.getChunkSource().chunkMap)
                .bcc$getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        final ChunkAccess chunk = holder == null ? null : holder.getLatestChunk();
        if (chunk != null) {
            return this.outside(x, z, chunk);
        }

        if (!requireChunk) {
            return null;
        }

        // Unloaded column: warn at most every 10 seconds and answer with an empty proto chunk.
        long now = System.currentTimeMillis();
        if (now - lastMissingChunkWarning > 10_000L) {
            lastMissingChunkWarning = now;
            if (!this.quietMissingColumns) {
                BetterCubicChunks.LOGGER.warn(
                        "Cube generation for {} read unloaded column [{}, {}]; treating it as empty",
                        this.center.getPos(), x, z
                );
            }
        }
        // A new empty chunk is built on each call and not kept, so later reads of the same column
        // get another empty chunk.
        if (this.band != null) {
            return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, this.band.bandHeight(), this.biomeRegistry, null);
        }
        return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY,
                CubicHeightAccessor.of(this.serverLevel, true), this.biomeRegistry, null);
    }

    /**
     * Unbanded: returns the column as is. Band mode wraps it in a {@link BandChunkView}, cached per
     * column.
     */
    private ChunkAccess outside(int x, int z, ChunkAccess column) {
        if (this.band == null) {
            return column;
        }
        long key = ChunkPos.asLong(x, z);
        ChunkAccess view = this.wrappedOutside.get(key);
        if (view == null) {
            // Cached so repeated reads of one column return the same view object.
            view = BandChunkView.forOutside(column, this.band, this.biomeRegistry,
                    this.serverLevel.registryAccess());
            this.wrappedOutside.put(key, view);
        }
        return view;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // A quart is 4 blocks, so quartX 37 (block 148) falls in chunk 9.
        long columnKey = ChunkPos.asLong(QuartPos.toSection(quartX), QuartPos.toSection(quartZ));
        ChunkAccess overlay = this.overlays.get(columnKey);
        // Overlay columns answer from their own biome data and are never cached here.
        if (overlay instanceof CubeOverlay cube) {
            return cube.getNoiseBiome(quartX, quartY, quartZ);
        }

        // Quart coordinates are packed with BlockPos.asLong, which only serves as a map key here.
        long key = BlockPos.asLong(quartX, quartY, quartZ);
        Holder<Biome> biome = this.outsideBiomes.get(key);
        // Standalone and band modes sample the generator directly and never consult the live
        // level.
        if (biome == null && (this.standaloneOutside != null || this.band != null)) {
            biome = this.getUncachedNoiseBiome(quartX, quartY, quartZ);
            this.outsideBiomes.put(key, biome);
        }
        if (biome == null) {
            // Prefer the biome already generated in the loaded column; sample only if there is none.
            ChunkHolder ambient = ((ChunkMapAccessor) this.serverLevel.getChunkSource().chunkMap)
                    .bcc$getVisibleChunkIfPresent(columnKey);
            ChunkAccess real = ambient == null ? null : ambient.getLatestChunk();
            // An imposter wraps a level chunk; the wrapped chunk is the one holding generated
            // biomes.
            if (real instanceof ImposterProtoChunk imposter) {
                real = imposter.getWrapped();
            }
            biome = real == null ? null : CubeScratchChunk.generatedBiome(real, quartX, quartY, quartZ);
            if (biome == null) {
                biome = this.getUncachedNoiseBiome(quartX, quartY, quartZ);
            }
            // Cached either way, so a column that loads later does not change an already answered
            // quart.
            this.outsideBiomes.put(key, biome);
        }
        return biome;
    }

    /**
     * Whether a position lies in the owned section range; always true while no range is set.
     */
    public boolean ownsPosition(BlockPos pos) {
        return this.ownerMinSectionY == Integer.MIN_VALUE
                || this.isOwnerSection(SectionPos.blockToSectionCoord(pos.getY()));
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Purely distance based: for center (0, 0) this is every column from -8 to 8 on both axes,
        // a 17 × 17 square.
        return this.center.getPos().getChessboardDistance(chunkX, chunkZ) <= READ_RADIUS;
    }

    public boolean ensureCanWrite(BlockPos pos) {
        final int cx = SectionPos.blockToSectionCoord(pos.getX());
        final int cz = SectionPos.blockToSectionCoord(pos.getZ());
        // Standalone mode only writes into overlay columns.
        if (this.standaloneOutside != null && !this.overlays.containsKey(ChunkPos.asLong(cx, cz))) {
            return false;
        }
        final ChunkPos centerPos = this.center.getPos();
        // The write area is a square: writeRadius 1 allows the 3 × 3 columns around the center.
        if (Math.abs(centerPos.x - cx) > this.writeRadius || Math.abs(centerPos.z - cz) > this.writeRadius) {
            if (!this.warnedFarWrite) {
                this.warnedFarWrite = true;
                BetterCubicChunks.LOGGER.debug(
                        "Blocked far write at {} while generating cube column {} window {}",
                        pos, centerPos, this.window
                );
            }
            return false;
        }
        // Only the generation window limits Y here; the owned section range is not consulted.
        return this.window.containsBlockY(pos.getY());
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Standalone mode accepts the entity without adding it to the level.
        if (this.standaloneOutside != null) {
            // Reports success so callers carry on as if the spawn happened.
            return true;
        }
        return super.addFreshEntity(entity);
    }

    @Override
    public int getSeaLevel() {
        // Band mode reports sea level, dimension type and height from the band, so placement code
        // measures against the band rather than the level.
        return this.band == null ? super.getSeaLevel() : this.band.generator().getSeaLevel();
    }

    @Override
    public DimensionType dimensionType() {
        return this.band == null ? super.dimensionType() : this.band.dimensionType().value();
    }

    @Override
    public int getMinBuildHeight() {
        return this.band == null ? super.getMinBuildHeight() : this.band.bandHeight().getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return this.band == null ? super.getHeight() : this.band.bandHeight().getHeight();
    }

    /** Sets the salt mixed into {@link #derivedRandom} for the current feature. */
    public void beginFeature(long salt) {
        this.currentFeatureSalt = salt;
    }

    public int placementDepth() {
        return this.placementDepth;
    }

    /**
     * Calls must pair with exitPlacement; the depth is not guarded against going negative.
     */
    public void enterPlacement() {
        this.placementDepth++;
    }

    public void exitPlacement() {
        this.placementDepth--;
    }

    /**
     * Without an owned range, accepts positions inside the generation window; otherwise accepts
     * positions in the owned section range.
     */
    public boolean acceptsTopLevelPosition(BlockPos pos) {
        // Once an owned range is set, the window no longer matters for this check.
        return this.ownerMinSectionY == Integer.MIN_VALUE
                ? this.window.containsBlockY(pos.getY())
                : this.isOwnerSection(SectionPos.blockToSectionCoord(pos.getY()));
    }

    /** A deterministic random derived from the region seed, the feature salt and the position. */
    public RandomSource derivedRandom(BlockPos origin) {
        // The same seed, salt and origin always give the same sequence, independent of the order
        // features run in. The multiply, shift and XOR steps spread the bits so that neighboring
        // origins diverge.
        long seed = this.featureSeedBase ^ this.currentFeatureSalt;
        seed = seed * -7046029254386353131L + origin.asLong();
        seed ^= seed >>> 29;
        seed *= -4658895280553007687L;
        seed ^= seed >>> 32;
        return new WorldgenRandom(new LegacyRandomSource(seed));
    }

    Registry<Biome> biomeRegistry() {
        return this.biomeRegistry;
    }

    static Registry<Biome> biomes(ServerLevel level) {
        // Throws if the level has no biome registry.
        return level.registryAccess().registryOrThrow(Registries.BIOME);
    }
}
