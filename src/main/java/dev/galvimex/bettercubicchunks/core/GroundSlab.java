package dev.galvimex.bettercubicchunks.core;

import org.jetbrains.annotations.Nullable;

/**
 * Computes the cube-Y slab of a column between the ground band and the
 * viewer's vertical range.
 */
public final class GroundSlab {
    public static final int BELOW_GROUND = 1;
    public static final int ABOVE_GROUND = 1 << 1;

    private GroundSlab() {
    }

    /**
     * @return inclusive cube-Y bounds, or {@code null} if the render distance
     * does not reach past {@code vertical} or the range is empty
     */
    public static int @Nullable [] of(int viewerCubeY, int vertical, int renderDistance,
                                      int groundLowY, int groundHighY) {
        // The slab ends below viewerCubeY - vertical, so a render distance of vertical or less
        // leaves no room.
        if (renderDistance <= vertical) {
            return null;
        }
        // floorDiv keeps negative ground heights correct. The slab reaches one cube below the
        // lowest ground cube, and two above the highest.
        int floor = Math.max(viewerCubeY - renderDistance,
                Math.floorDiv(groundLowY, CubePos.SIZE) - 1);
        int ceil = Math.min(viewerCubeY - vertical - 1,
                Math.floorDiv(groundHighY, CubePos.SIZE) + 2);
        // For example, viewer cube 10, vertical 2, render 8, ground 60..70: floor = max(2, 3 - 1)
        // = 2 and ceil = min(7, 4 + 2) = 6, giving [2, 6].
        return floor <= ceil ? new int[]{floor, ceil} : null;
    }
}
