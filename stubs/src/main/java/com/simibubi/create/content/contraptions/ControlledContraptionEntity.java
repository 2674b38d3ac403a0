// Stand-in for Create's ControlledContraptionEntity, not the real one: a contraption moved by the controller block at a position; it moves only while that position is loaded.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends Entity {
    protected BlockPos controllerPos;
    /** The ticks this contraption has moved with its controller. */
    public int movedTicks;

    public ControlledContraptionEntity(Level level, BlockPos controllerPos) {
        super(null, level);
        this.controllerPos = controllerPos;
    }

    protected void tickContraption() {
        if (!level().isLoaded(controllerPos)) return;
        movedTicks++;
    }

    protected IControlContraption getController() {
        if (!level().isLoaded(controllerPos)) return null;
        return level().getBlockEntity(controllerPos) instanceof IControlContraption controller ? controller : null;
    }
}
