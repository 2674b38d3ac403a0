// Stand-in for Minecraft's CubicSpline, not the real one: a tree of constant and multipoint nodes.
package net.minecraft.util;

import java.util.List;

public interface CubicSpline<C, I> {
    record Constant<C, I>(float value) implements CubicSpline<C, I> {
    }

    record Multipoint<C, I>(I coordinate, float[] locations, List<CubicSpline<C, I>> values, float[] derivatives)
            implements CubicSpline<C, I> {
    }
}
