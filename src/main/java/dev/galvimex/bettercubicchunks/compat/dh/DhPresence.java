package dev.galvimex.bettercubicchunks.compat.dh;

import dev.galvimex.bettercubicchunks.platform.Services;

/**
 * Whether Distant Horizons is installed and BCC's integration with it is active.
 */
public final class DhPresence {
    /** Installed at all, regardless of config. */
    public static final boolean INSTALLED = Services.PLATFORM.isModLoaded("distanthorizons");

    /** Whether DH has drawn local LODs. */
    public static volatile boolean localLodsDrawn;

    private DhPresence() {}

    /** True when DH is installed and BCC's DH bridge is installed. */
    public static boolean active() {
        // INSTALLED is fixed at class load, while DhHooks.active() reflects the bridge at call
        // time.
        return INSTALLED && DhHooks.active();
    }
}
