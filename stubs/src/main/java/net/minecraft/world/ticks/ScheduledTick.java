// Stand-in for Minecraft's ScheduledTick, not the real one: a tick due at a game time, with its order.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
}
