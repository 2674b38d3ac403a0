// Stand-in for Distant Horizons' DhBlockPos2D, not the real one: an x/z block position.
package com.seibel.distanthorizons.core.pos.blockPos;

public class DhBlockPos2D {
    public final int x;
    public final int z;

    public DhBlockPos2D(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int chebyshevDist(DhBlockPos2D other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }
}
