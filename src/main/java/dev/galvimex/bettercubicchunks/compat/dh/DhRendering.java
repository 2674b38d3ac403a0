package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.api.DhApi;

/**
 * Reads and drives DH's rendering switch through its config API.
 */
public final class DhRendering {
    private DhRendering() {}

    /**
     * Sets DH's rendering switch. Does nothing while DH's configs are not available; runtime and linkage errors from a
     * missing or incompatible API are swallowed.
     */
    public static void set(boolean on) {
        try {
            // While DH's configs are unavailable, the switch is left untouched.
            if (DhApi.Delayed.configs != null) {
                DhApi.Delayed.configs.graphics().renderingEnabled().setValue(on);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // DH's configs are unusable: nothing to switch.
        }
    }

    /** Fail-safe read: if the switch cannot be read because of an error, rendering counts as enabled. */
    public static boolean enabled() {
        try {
            // Null configs read as disabled. Only an error reads as enabled.
            return DhApi.Delayed.configs != null
                    && Boolean.TRUE.equals(DhApi.Delayed.configs.graphics().renderingEnabled().getValue());
        } catch (RuntimeException | LinkageError ignored) {
            // Rendering counts as enabled, per the fail-safe rule above.
            return true;
        }
    }
}
