// Stand-in for Minecraft's Shapes, not the real one: shape helpers; collision passes the move through.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {
    }

    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        return desired;
    }
}
