// Stand-in for Minecraft's RotatedPillarBlock, not the real one: a block with an axis property (logs).
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public RotatedPillarBlock() {
        super(Map.of(AXIS, Direction.Axis.Y));
    }
}
