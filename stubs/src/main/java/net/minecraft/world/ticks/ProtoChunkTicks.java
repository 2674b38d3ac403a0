// Stand-in for Minecraft's ProtoChunkTicks, not the real one: a generating chunk's scheduled ticks, kept as saved ticks.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class ProtoChunkTicks<T> implements TickContainerAccess<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    @Override
    public void schedule(ScheduledTick<T> tick) {
        ticks.add(new SavedTick<>(tick.type(), tick.pos(), 0, tick.priority()));
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        return ticks.stream().anyMatch(t -> t.pos().equals(pos) && t.type() == type);
    }

    @Override
    public int count() {
        return ticks.size();
    }

    public List<SavedTick<T>> scheduledTicks() {
        return ticks;
    }
}
