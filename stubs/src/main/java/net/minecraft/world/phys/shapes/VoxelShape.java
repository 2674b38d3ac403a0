// Stand-in for Minecraft's VoxelShape, not the real one: a collision shape; holds no boxes here.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import net.minecraft.core.Direction;

public abstract class VoxelShape {
    public DoubleList getCoords(Direction.Axis axis) {
        return DoubleLists.emptyList();
    }
}
