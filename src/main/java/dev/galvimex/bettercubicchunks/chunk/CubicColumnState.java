package dev.galvimex.bettercubicchunks.chunk;

import dev.galvimex.bettercubicchunks.core.CubeStatus;

import java.util.Arrays;
import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-column record of cube section status, materialisation, dirtiness and
 * sky occlusion. Reachable from each chunk via {@link ICubicColumn#bcc$state()}
 * and persisted as an NBT compound.
 */
public final class CubicColumnState {
    /** Chunk-NBT key under which this state is persisted. */
    public static final String NBT_KEY = "bcc:cubes";
    /**
     * Field names inside the compound stored under NBT_KEY. Renaming one makes existing saves read
     * that field as missing, so it loads as a default or is skipped.
     */
    private static final String STATUS_KEY = "status";
    private static final String OCCLUSION_KEY = "occlusion";
    private static final String GENERATED_KEY = "generated";
    private static final String FULL_KEY = "full";
    private static final String TERRAIN_EPOCH_KEY = "terrain_epoch";

    /** Per-column occlusion entry meaning "nothing recorded". */
    public static final int NO_OCCLUSION = Integer.MIN_VALUE;

    /**
     * Fixed at construction. Every per-section array and bit set is sized to it, and load skips
     * saved arrays of any other length.
     */
    private final int sectionCount;

    /** Lowest cube section Y in this column. All per-section arrays in
     *  this class are indexed {@code sectionY - minSectionY}. */
    private final int minSectionY;

    /** Lowest build Y of the column ({@code minSectionY << 4}). */
    private final int minBuildHeight;

    /**
     * Holds one byte per section with a CubeStatus ordinal. A stored 0 is read as carrying no data
     * by hasData, loadedCubeCount and lowestSafeOcclusion.
     */
    private final byte[] status;
    /**
     * The highest and lowest materialised bounds stay in step with this set only through
     * onMaterialized and onDematerialized.
     */
    private final BitSet materialized;

    /** Per-section dirty bits, set by {@link #markDirty} and cleared by {@link #clearDirty}. */
    private final BitSet dirty;

    /**
     * Per-section bits recording which sections carried data at least once.
     * Persisted in {@link #NBT_KEY}.
     */
    private final BitSet generated;

    /** Per-section bits set whenever a section reaches {@link CubeStatus#FULL};
     *  cleared by {@link #clearFull} or {@link #forgetGenerated}. Persisted in
     *  {@link #NBT_KEY}. */
    private final BitSet full;

    /** Per-(x, z) lowest sky-reached world Y; {@code y+1} when a
     *  blocker has been recorded at {@code y}, else {@link #NO_OCCLUSION}. */
    private final int[] occlusionHeight = new int[16 * 16];
    /**
     * Set by any occlusion change and by forgetGenerated. Both consumeOcclusionDirty and
     * consumeColumnDirty clear it, so either consumer can take a change the other has not seen
     * yet.
     */
    private boolean occlusionDirty;

    /** Fallback ground height estimate, or {@link Integer#MIN_VALUE} if unset. Not persisted. */
    private volatile int groundEstimate = Integer.MIN_VALUE;
    /** Fallback top-solid height, or {@link Integer#MIN_VALUE} if unset. Not persisted. */
    private volatile int groundTop = Integer.MIN_VALUE;

    /** Highest / lowest materialized section indices, updated incrementally
     *  inside {@link #onMaterialized} / {@link #onDematerialized}.
     *  The lowest bound starts at {@link Integer#MAX_VALUE} so an
     *  empty column has {@code lowest > highest}. */
    private int highestMaterialized = -1;
    private int lowestMaterialized = Integer.MAX_VALUE;

    /** Whether the column's original natural mobs have been spawned. Persisted. */
    private boolean spawnedOriginalMobs;

    /** Per-column dirty flag, consumed by {@link #consumeColumnDirty}. */
    private boolean columnDirty;

    /**
     * Volatile so that a stamp from setTerrainEpoch or forgetGenerated is visible to readers on
     * other threads.
     */
    private volatile long terrainEpoch;

    public CubicColumnState(int minSectionY, int sectionCount) {
        this.sectionCount = sectionCount;
        this.minSectionY = minSectionY;
        // Section Y times 16. For example, minSectionY -4 gives -64. The arithmetic shift keeps
        // negative values exact.
        this.minBuildHeight = minSectionY << 4;
        this.status = new byte[sectionCount];
        
        this.materialized = new BitSet(sectionCount);
        this.dirty = new BitSet(sectionCount);
        this.generated = new BitSet(sectionCount);
        this.full = new BitSet(sectionCount);
        // Every (x, z) starts unrecorded. A zero-filled array would instead read as a blocker
        // recorded at Y -1.
        Arrays.fill(this.occlusionHeight, NO_OCCLUSION);
    }

    /** Number of cube sections in this column. */
    public int sectionCount() { return sectionCount; }

    /** Lowest section Y in this column. */
    public int minSectionY() { return minSectionY; }

    /** Maps a section Y to the slab index used by per-section arrays. */
    public int indexOfSectionY(int sectionY) { return sectionY - minSectionY; }

    /** Inverse of {@link #indexOfSectionY}. */
    public int sectionYOfIndex(int index) { return index + minSectionY; }

    /** True when {@code index} is a valid slab index for this column. */
    public boolean isValidIndex(int index) {
        // Negative indices come from section Ys below minSectionY.
        return index >= 0 && index < sectionCount;
    }

    public CubeStatus status(int index) {
        // Out-of-range indices read as EMPTY instead of throwing, so callers may probe above or
        // below the column.
        return isValidIndex(index) ? CubeStatus.byOrdinal(status[index]) : CubeStatus.EMPTY;
    }

    /**
     * There is no bounds check, so an invalid index throws. Unlike raiseStatus, this can lower a
     * status and never sets the generated bit.
     */
    public void setStatus(int index, CubeStatus newStatus) {
        status[index] = (byte) newStatus.ordinal();
        if (newStatus == CubeStatus.FULL) full.set(index);
    }

    /** Raises {@code index}'s status to {@code newStatus} if it is higher, marks the
     *  section generated when the new status carries data, and marks it full on
     *  {@link CubeStatus#FULL}. */
    public void raiseStatus(int index, CubeStatus newStatus) {
        // Ordinals must stay below 128 to fit the signed byte and compare correctly.
        if (newStatus.ordinal() > status[index]) status[index] = (byte) newStatus.ordinal();
        // This tests newStatus, not the stored status, so a lower status that carries data still
        // marks the section generated.
        if (newStatus.hasData()) generated.set(index);
        if (newStatus == CubeStatus.FULL) full.set(index);
    }

    /** Marks every section of the column as {@link CubeStatus#FULL}, generated and full. */
    public void markAllReceived() {
        // Touches only status, generated and full. Materialised and dirty bits are left as they
        // are.
        Arrays.fill(status, (byte) CubeStatus.FULL.ordinal());
        int n = sectionCount;
        generated.set(0, n);
        full.set(0, n);
    }

    /** True once {@code index} has reached {@link CubeStatus#FULL} and not been cleared since. */
    public boolean wasFull(int index) { return isValidIndex(index) && full.get(index); }

    /** True once {@code index} has carried real data at least once. */
    public boolean wasGenerated(int index) { return isValidIndex(index) && generated.get(index); }

    /** Marks {@code index} as having carried real data. */
    public void markGenerated(int index) { if (isValidIndex(index)) generated.set(index); }

    /** Drops the generated bit of {@code index}. */
    public void clearGenerated(int index) { if (isValidIndex(index)) generated.clear(index); }

    /** Drops the full bit of {@code index}. */
    public void clearFull(int index) { if (isValidIndex(index)) full.clear(index); }

    /** The terrain epoch this column's sections were last generated for. Persisted in chunk NBT. */
    public long terrainEpoch() { return terrainEpoch; }

    /** Records the terrain epoch these sections were generated for. */
    public void setTerrainEpoch(long epoch) { this.terrainEpoch = epoch; }

    /** Forgets this column's terrain: clears {@link #generated}, {@link #full} and the occlusion
     *  heights, stamps {@code newEpoch} and marks the column dirty. Returns the prior
     *  {@link #generated} set (empty when nothing had been generated). */
    public BitSet forgetGenerated(long newEpoch) {
        // The copy is taken before clearing, so the caller gets the old bits while the live set is
        // emptied. Status and materialised bits are kept.
        BitSet had = (BitSet) generated.clone();
        generated.clear();
        full.clear();
        this.terrainEpoch = newEpoch;
        // Occlusion is derived from the terrain being forgotten, so it is reset along with it.
        Arrays.fill(this.occlusionHeight, NO_OCCLUSION);
        this.occlusionDirty = true;
        this.columnDirty = true;
        return had;
    }

    /** Walks the generated sections from just below {@code current} down to the section of
     *  {@code loadedY}; at the first one without status data, returns the bottom of the section
     *  above it (never below {@code loadedY}). Returns {@code loadedY} when there is none. */
    public int lowestSafeOcclusion(int loadedY, int current) {
        // Both ends are clamped to the column. For example, minSectionY -4, loadedY 0 and current
        // 40 give from 4 and to 6.
        int from = Math.max(0, (loadedY >> 4) - minSectionY);
        int to = Math.min(sectionCount - 1, ((current - 1) >> 4) - minSectionY);
        // Only generated indices are visited, highest first. When to < 0, current lies below the
        // column and nothing is visited.
        for (int i = (to < 0 ? -1 : generated.previousSetBit(to)); i >= from; i = generated.previousSetBit(i - 1)) {
            // For example, index 5 with minSectionY -4 is section Y 1, so the result is 32, the
            // bottom of section Y 2.
            if (status[i] == 0) return Math.max(loadedY, (i + minSectionY + 1) << 4);
        }
        return loadedY;
    }

    public boolean hasData(int index) {
        return isValidIndex(index) && status[index] != 0;
    }

    /** Count of cube sections carrying any data. */
    public int loadedCubeCount() {
        int loaded = 0;
        for (byte s : status) if (s != 0) loaded++;
        return loaded;
    }

    /**
     * No bounds check: a negative index throws, and an index past the end reads false.
     */
    public boolean isMaterialized(int index) { return materialized.get(index); }

    /** Marks a section as installed and widens the materialised bounds. */
    public void onMaterialized(int index) {
        // The bounds only widen here, so marking an installed section again changes nothing.
        materialized.set(index);
        if (index > highestMaterialized) highestMaterialized = index;
        if (index < lowestMaterialized) lowestMaterialized = index;
    }

    /** Marks a section as no longer installed and narrows the materialised bounds. */
    public void onDematerialized(int index) {
        materialized.clear(index);
        // Only the bound being removed needs a search. When nothing is left, previousSetBit
        // returns -1, which is the empty value.
        if (index == highestMaterialized) {
            highestMaterialized = materialized.previousSetBit(index);
        }
        if (index == lowestMaterialized) {
            int next = materialized.nextSetBit(index);
            // nextSetBit returns -1 when nothing is left. That maps back to MAX_VALUE, so an empty
            // column keeps lowest > highest.
            lowestMaterialized = (next < 0) ? Integer.MAX_VALUE : next;
        }
    }

    /** Highest materialised slab index, or -1 when empty. */
    public int highestMaterialized() { return highestMaterialized; }

    /** Lowest materialised slab index, or {@link Integer#MAX_VALUE}
     *  when empty. */
    public int lowestMaterialized() { return lowestMaterialized; }

    /** The live materialised-section BitSet. */
    public BitSet materializedSections() { return materialized; }

    public int materializedCount() { return materialized.cardinality(); }

    // --- dirty-section flag ------------------------------------------------

    /** Sets {@code index}'s dirty bit; ignores invalid indices. */
    public void markDirty(int index) {
        if (isValidIndex(index)) dirty.set(index);
    }

    /** Tests whether {@code index}'s dirty bit is set. */
    public boolean isDirty(int index) { return dirty.get(index); }

    /** Clears {@code index}'s dirty bit. */
    public void clearDirty(int index) { dirty.clear(index); }

    /** Tests whether any section in this column is dirty. */
    public boolean hasDirtyCubes() { return !dirty.isEmpty(); }

    /** The live dirty-section BitSet. */
    public BitSet dirtyCubes() { return dirty; }

    /** Returns this column's per-(x, z) lowest sky-reached entry, or
     *  {@link #NO_OCCLUSION} when nothing has been recorded. */
    public int occlusionHeight(int x, int z) {
        // Slot is z * 16 + x, so x and z must be in 0..15. For example, (3, 2) is slot 35.
        return occlusionHeight[(z << 4) | x];
    }

    /** Highest occlusion height currently recorded for any column position in this chunk. */
    public int maxOcclusionHeight() {
        // When nothing is recorded anywhere, this returns MIN_VALUE, the same value as
        // NO_OCCLUSION.
        int max = Integer.MIN_VALUE;
        for (int v : occlusionHeight) if (v > max) max = v;
        return max;
    }

    /** Raises the occlusion height at {@code (x, z)} to
     *  {@code y + 1}. No-op if already at or above that value. */
    public void raiseOcclusion(int x, int y, int z) {
        int i = (z << 4) | x;
        // Only raises, so recording a lower blocker never replaces a higher one.
        if (y + 1 > occlusionHeight[i]) {
            occlusionHeight[i] = y + 1;
            occlusionDirty = true;
        }
    }

    /** Sets {@code (x, z)}'s occlusion height directly. No-op if the
     *  value is already what's stored. */
    public void setOcclusion(int x, int z, int lowestSkyY) {
        int i = (z << 4) | x;
        // Can lower an entry or reset it to NO_OCCLUSION. Dirty is set only on a real change, so
        // repeated equal writes do not force a save.
        if (occlusionHeight[i] != lowestSkyY) {
            occlusionHeight[i] = lowestSkyY;
            occlusionDirty = true;
        }
    }

    /** Returns whether occlusion has changed since the last call,
     *  and resets the dirty bit. */
    public boolean consumeOcclusionDirty() {
        boolean d = occlusionDirty;
        occlusionDirty = false;
        return d;
    }

    /** Sets the fallback ground estimate {@code y}; replaces any prior estimate. */
    public void setGroundEstimate(int y) { this.groundEstimate = y; }

    /** The fallback ground estimate, or {@value Integer#MIN_VALUE} if unset.
     *  See {@link #groundShadeY}. */
    public int groundEstimate() { return groundEstimate; }

    /** Sets the fallback top-solid height {@code y}. */
    public void setGroundTop(int y) { this.groundTop = y; }

    /** The fallback top-solid height, or {@value Integer#MIN_VALUE} if unset. */
    public int groundTop() { return groundTop; }

    /**
     * The ground shade threshold, or {@value Integer#MIN_VALUE} for "no override": there is
     * no ground estimate, or the cube containing it has already been generated. Otherwise
     * the estimate lowered by {@link #REAL_GROUND_SHADE_MARGIN}.
     */
    public int groundShadeY() {
        // The volatile field is read once, so the check and the result use the same value.
        int ge = groundEstimate;
        if (ge == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        // Real terrain exists for the estimated ground cube, so the estimate is not needed.
        int cubeY = Math.floorDiv(ge, 16);
        // floorDiv keeps negative Ys in the right cube. For example, Y -1 is cube -1, not 0.
        int ci = indexOfSectionY(cubeY);
        if (isValidIndex(ci) && wasGenerated(ci)) return Integer.MIN_VALUE;
        return ge - REAL_GROUND_SHADE_MARGIN;
    }

    /** Minimum Y of the build range. */
    public int minBuildHeight() { return minBuildHeight; }

    /** Returns whether this column's natural mobs have already been
     *  spawned at least once. */
    public boolean spawnedOriginalMobs() { return spawnedOriginalMobs; }

    /** Records whether original natural mobs have been spawned for this column,
     *  and marks the column dirty. */
    public void setSpawnedOriginalMobs(boolean value) {
        this.spawnedOriginalMobs = value;
        this.columnDirty = true;
    }

    /** Returns whether the column or its occlusion changed since the last call,
     *  and resets both flags. */
    public boolean consumeColumnDirty() {
        // Also clears occlusionDirty, so a later consumeOcclusionDirty returns false for the same
        // change.
        boolean d = columnDirty || occlusionDirty;
        columnDirty = false;
        occlusionDirty = false;
        return d;
    }

    /** Marks the column dirty again. */
    public void markColumnDirty() {
        this.columnDirty = true;
    }

    /**
     * Serialises the mob flag, status array, occlusion heights, generated and
     * full bits and terrain epoch to a new compound.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("spawned_mobs", spawnedOriginalMobs);
        // Clones are stored, so later changes to this state cannot reach the tag.
        tag.putByteArray(STATUS_KEY, status.clone());
        tag.putIntArray(OCCLUSION_KEY, occlusionHeight.clone());
        // toLongArray drops trailing zero words, so the saved length follows the highest set bit,
        // and an empty set saves as an empty array.
        tag.putLongArray(GENERATED_KEY, generated.toLongArray());
        tag.putLongArray(FULL_KEY, full.toLongArray());
        tag.putLong(TERRAIN_EPOCH_KEY, terrainEpoch);
        return tag;
    }

    /** Restores the state written by {@link #save}, but for the statuses. Arrays of a
     *  different length are ignored and out-of-range bits are dropped. */
    public void load(CompoundTag tag) {
        // Missing keys read as false, 0 or an empty array, which leaves the fields below at their
        // defaults.
        this.spawnedOriginalMobs = tag.getBoolean("spawned_mobs");
        this.terrainEpoch = tag.getLong(TERRAIN_EPOCH_KEY);
        // The saved statuses are not restored: a column is read back without its cubes, which
        // stay EMPTY until they are read from the cube store, with their own status, when wanted.
        // The generated and full bits below say which cubes are stored.
        int[] occ = tag.getIntArray(OCCLUSION_KEY);
        if (occ.length == occlusionHeight.length) {
            System.arraycopy(occ, 0, occlusionHeight, 0, occ.length);
        }
        long[] gen = tag.getLongArray(GENERATED_KEY);
        // Cleared first, so bits set before load do not survive it.
        generated.clear();
        // Copy only in-range bits; the saved set may reference sections beyond this column.
        BitSet loaded = BitSet.valueOf(gen);
        for (int i = loaded.nextSetBit(0); i >= 0 && i < sectionCount; i = loaded.nextSetBit(i + 1)) {
            generated.set(i);
        }
        full.clear();
        // Saves without the full key fall back to the generated bits.
        if (tag.contains(FULL_KEY)) {
            BitSet loadedFull = BitSet.valueOf(tag.getLongArray(FULL_KEY));
            for (int i = loadedFull.nextSetBit(0); i >= 0 && i < sectionCount; i = loadedFull.nextSetBit(i + 1)) {
                full.set(i);
            }
        } else {
            full.or(generated); // without saved full bits, every generated section counts as full
        }
    }

    /** Returns a copy of the status array. */
    public byte[] statusSnapshot() { return status.clone(); }
    
    public static final int GROUND_SHADE_MARGIN = 256;

    /**
     * Subtracted from the ground estimate in groundShadeY. For example, an estimate of 64 gives
     * 32.
     */
    public static final int REAL_GROUND_SHADE_MARGIN = 32;
}
