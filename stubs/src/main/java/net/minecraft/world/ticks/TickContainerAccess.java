// Stand-in for Minecraft's TickContainerAccess, not the real one: a chunk's scheduled tick container.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface TickContainerAccess<T> {
    void schedule(ScheduledTick<T> tick);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
