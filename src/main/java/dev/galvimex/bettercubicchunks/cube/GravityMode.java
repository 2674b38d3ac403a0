package dev.galvimex.bettercubicchunks.cube;

import java.util.Locale;

/**
 * How a cube world's gravity field behaves (see {@link GravityField}).
 */
public enum GravityMode {
    /** Each face pulls straight down its own normal. */
    SIX_FACES,
    /**
     * Straight down in each face's cylinder core, blending toward the world centre outside it
     * (see {@link GravityField}).
     */
    CENTRAL;

    /** Case-insensitive by-name parse. */
    public static GravityMode fromName(String name) {
        for (GravityMode m : values()) {
            // A null name matches nothing and throws IllegalArgumentException, not a
            // NullPointerException.
            if (m.name().equalsIgnoreCase(name)) return m;
        }
        throw new IllegalArgumentException("Unknown gravity mode '" + name + "'; expected SIX_FACES or CENTRAL");
    }

    /**
     * Parse of the persisted form, the lowercase name; {@code null} when unknown. Ordinal ints are
     * handled by the {@code orCompressed} fallback in {@link CubeWorldSettings}.
     */
    public static GravityMode bySerializedName(String name) {
        for (GravityMode m : values()) {
            // Exact match only: "CENTRAL" or a null name gives null.
            if (m.getSerializedName().equals(name)) return m;
        }
        return null;
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
