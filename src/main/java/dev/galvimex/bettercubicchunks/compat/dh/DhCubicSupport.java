package dev.galvimex.bettercubicchunks.compat.dh;

import dev.galvimex.bettercubicchunks.platform.Services;

/**
 * Whether the loaded Distant Horizons build provides the cubic-chunks API
 * ({@code DhApiCubic}). Detected by looking up the class file as a resource,
 * so the class itself is never loaded.
 */
public final class DhCubicSupport {

    private static final String API_CLASS_FILE =
            "com/seibel/distanthorizons/api/methods/cubic/DhApiCubic.class";

    /**
     * Racing threads may each compute the value; both get the same answer, so the extra write does
     * no harm.
     */
    private static volatile Boolean available;

    private DhCubicSupport() {}

    public static boolean available() {
        Boolean value = available;
        if (value == null) {
            // The mod check runs first, so the resource lookup is skipped when the mod is absent.
            value = Services.PLATFORM.isModLoaded("distanthorizons")
                    && DhCubicSupport.class.getClassLoader().getResource(API_CLASS_FILE) != null;
            available = value;
        }
        return value;
    }
}
