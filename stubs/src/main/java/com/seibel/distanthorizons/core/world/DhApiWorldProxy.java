// Stand-in for Distant Horizons' DhApiWorldProxy, not the real one: a settable read-only flag.
package com.seibel.distanthorizons.core.world;

public class DhApiWorldProxy {
    public static final DhApiWorldProxy INSTANCE = new DhApiWorldProxy();

    public volatile boolean readOnly;

    public boolean tryGetReadOnly() {
        return readOnly;
    }
}
