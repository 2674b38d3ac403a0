// Stand-in for Minecraft's FluidState, not the real one: the fluid held in a block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        // Every non-empty fluid counts as a source here; in Minecraft, flowing states do not.
        return !isEmpty();
    }

    public void tick(Level level, BlockPos pos) {
    }

    public boolean isRandomlyTicking() {
        return false;
    }

    public void randomTick(Level level, BlockPos pos, RandomSource random) {
    }
}
