package dev.galvimex.bettercubicchunks.cube;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.ActivePacking;
import dev.galvimex.bettercubicchunks.core.PositionPacking;

import net.minecraft.util.ExtraCodecs;

/**
 * The player-tunable parameters of a cube world. The level edge is the void at {@code ±size/2},
 * while the <em>land block</em> inside it is {@link #solidHalf}: a cube region of half-width
 * {@code fillPercent × size/2}, surrounded by a {@link #skyDepth} shell of sky.
 */
public record CubeWorldSettings(int size, int fillPercent, GravityMode gravity, int gravityCylinderPercent, boolean caves, boolean trees, int edgePercent) {

    /** Upper bound for {@code edgePercent}. */
    public static final int MAX_EDGE_PERCENT = 25;

    public static final int MIN_SIZE = 512;
    public static final int MAX_SIZE_WANTED = 1_000_000;
    public static final int MIN_FILL = 10;
    public static final int MAX_FILL = 95;

    /** Accepts the lowercase string names and the ordinal ints. */
    public static final Codec<GravityMode> GRAVITY_CODEC = ExtraCodecs.orCompressed(
            Codec.stringResolver(GravityMode::getSerializedName, GravityMode::bySerializedName),
            ExtraCodecs.idResolverCodec(Enum::ordinal,
                    i -> i >= 0 && i < GravityMode.values().length ? GravityMode.values()[i] : null, -1));

    /**
     * Size 0 and fill or cylinder -1 are sentinels. Decoded values stay raw until sanitized()
     * resolves them to the maximum size and the config values.
     */
    public static final Codec<CubeWorldSettings> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.optionalFieldOf("size", 0).forGetter(CubeWorldSettings::size),
            Codec.INT.optionalFieldOf("fill_percent", -1).forGetter(CubeWorldSettings::fillPercent),
            GRAVITY_CODEC.optionalFieldOf("gravity", GravityMode.CENTRAL).forGetter(CubeWorldSettings::gravity),
            Codec.INT.optionalFieldOf("gravity_cylinder_percent", -1).forGetter(CubeWorldSettings::gravityCylinderPercent),
            Codec.BOOL.optionalFieldOf("caves", true).forGetter(CubeWorldSettings::caves),
            Codec.BOOL.optionalFieldOf("trees", true).forGetter(CubeWorldSettings::trees),
            Codec.INT.optionalFieldOf("edge_percent", 0).forGetter(CubeWorldSettings::edgePercent)
    ).apply(inst, CubeWorldSettings::new));

    /** Settings for a fresh world: the {@code [worldgen.cube_world]} defaults, sanitized. */
    public static CubeWorldSettings defaults() {
        BccConfig.Worldgen.CubeWorld c = BccConfig.get().worldgen().cubeWorld();
        // A fresh world starts with sharp edges; edge percent is not read from the config.
        return new CubeWorldSettings(c.size(), c.fillPercent(), c.gravity(), c.gravityCylinderPercent(), c.caves(), c.trees(), 0).sanitized();
    }

    /**
     * Largest edge a cube world can be generated to: the smaller of the height range and the
     * horizontal range, each rounded down to a multiple of 16, capped at {@link #MAX_SIZE_WANTED}.
     */
    public static int maxSize() {
        return maxSize(ActivePacking.PACKING);
    }

    public static int maxSize(PositionPacking packing) {
        // Masking with ~15 rounds a non-negative value down to a multiple of 16, e.g. 1000 → 992.
        // The width is doubled because maxBlockXZ is a half-range.
        int byHeight = packing.dimensionYSize() & ~15;
        int byWidth = (packing.maxBlockXZ() * 2) & ~15;
        return Math.min(MAX_SIZE_WANTED, Math.min(byHeight, byWidth));
    }

    /** Clamp to the packing limits and sane bounds; negative fill/cylinder fall back to the config. */
    public CubeWorldSettings sanitized() {
        BccConfig.Worldgen.CubeWorld c = BccConfig.get().worldgen().cubeWorld();
        int max = maxSize();
        // Sizes at or below zero take the maximum; others are clamped into [MIN_SIZE, max], e.g.
        // 300 → 512.
        int s = size <= 0 ? max : Math.max(MIN_SIZE, Math.min(max, size));
        s &= ~1; // even, so size/2 is a whole number of blocks
        // The config value is clamped too, so a fallback cannot leave the range.
        int f = fillPercent < 0 ? c.fillPercent() : fillPercent;
        f = Math.max(MIN_FILL, Math.min(MAX_FILL, f));
        int p = gravityCylinderPercent < 0 ? c.gravityCylinderPercent() : gravityCylinderPercent;
        p = Math.max(0, Math.min(100, p));
        GravityMode g = gravity == null ? GravityMode.CENTRAL : gravity;
        int e = Math.max(0, Math.min(MAX_EDGE_PERCENT, edgePercent));
        // Returns the same instance when nothing changed, so sanitizing an already sanitized
        // record allocates nothing.
        return s == size && f == fillPercent && p == gravityCylinderPercent && g == gravity && e == edgePercent
                ? this : new CubeWorldSettings(s, f, g, p, caves, trees, e);
    }

    public CubeWorldSettings withSize(int s) {
        return new CubeWorldSettings(s, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent).sanitized();
    }

    public CubeWorldSettings withFillPercent(int f) {
        return new CubeWorldSettings(size, f, gravity, gravityCylinderPercent, caves, trees, edgePercent).sanitized();
    }

    public CubeWorldSettings withGravity(GravityMode g) {
        return new CubeWorldSettings(size, fillPercent, g, gravityCylinderPercent, caves, trees, edgePercent).sanitized();
    }

    public CubeWorldSettings withGravityCylinderPercent(int p) {
        return new CubeWorldSettings(size, fillPercent, gravity, p, caves, trees, edgePercent).sanitized();
    }

    /**
     * Booleans have no range, so this and withTrees skip sanitized().
     */
    public CubeWorldSettings withCaves(boolean c) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, c, trees, edgePercent);
    }

    public CubeWorldSettings withTrees(boolean t) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, t, edgePercent);
    }

    public CubeWorldSettings withEdgePercent(int e) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, e).sanitized();
    }

    // ---- derived geometry --------------------------------------------------------------------------

    /** Corner-rounding radius (blocks) — {@code edgePercent} of the solid half-extent. 0 = sharp cube. */
    public int edgeRadius() {
        // E.g. solidHalf 250 with edgePercent 20 → 50 blocks.
        return (int) Math.round(solidHalf() * (edgePercent / 100.0));
    }

    /** Half the level edge — the void surface in every direction. */
    public int halfSize() {
        // Exact after sanitized(), which makes size even.
        return size / 2;
    }

    /** Half-width of the land block, at least 64 blocks. */
    public int solidHalf() {
        // fillPercent/200 is fill% of size/2. E.g. size 1000 at fill 50 → 250, while size 512 at
        // fill 10 gives 26 and is raised to 64.
        return Math.max(64, (int) Math.round(size * (fillPercent / 200.0)));
    }

    /** Depth of the sky shell between a solid face and the nearest void wall. */
    public int skyDepth() {
        return halfSize() - solidHalf();
    }

    /** Terrain amplitude, bounded so the relief always fits the shell. */
    public int terrainHeight() {
        // E.g. skyDepth 250 → 62; results stay within [32, 256].
        return Math.max(32, Math.min(256, skyDepth() / 4));
    }

    /** Radius of the gravity cylinder, in blocks. */
    public double gravityCylinderRadius() {
        // E.g. solidHalf 250 at 40% → 100 blocks.
        return solidHalf() * (gravityCylinderPercent / 100.0);
    }
}
