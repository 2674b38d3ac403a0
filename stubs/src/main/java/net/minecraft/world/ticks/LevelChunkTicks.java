// Stand-in for Minecraft's LevelChunkTicks, not the real one: a loaded chunk's scheduled ticks, kept in a list.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public void schedule(ScheduledTick<T> tick) {
        // Keeps duplicates of a position and type; Minecraft drops a tick already scheduled there.
        ticks.add(tick);
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        return ticks.stream().anyMatch(t -> t.pos().equals(pos) && t.type() == type);
    }

    @Override
    public int count() {
        return ticks.size();
    }

    public void removeIf(Predicate<ScheduledTick<T>> filter) {
        ticks.removeIf(filter);
    }

    public Stream<ScheduledTick<T>> getAll() {
        return ticks.stream();
    }
}
