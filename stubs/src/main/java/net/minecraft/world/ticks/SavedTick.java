// Stand-in for Minecraft's SavedTick, not the real one: a tick as a delay from now, saved to and loaded from NBT.
package net.minecraft.world.ticks;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record SavedTick<T>(T type, BlockPos pos, int delay, TickPriority priority) {
    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) {
        return new ScheduledTick<>(type, pos, gameTime + delay, priority, subTickOrder);
    }

    public CompoundTag save(Function<T, String> idGetter) {
        CompoundTag tag = new CompoundTag();
        tag.putString("i", idGetter.apply(type));
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putInt("t", delay);
        tag.putInt("p", priority.getValue());
        return tag;
    }

    public static <T> Optional<SavedTick<T>> loadTick(CompoundTag tag, Function<String, Optional<T>> idParser) {
        return idParser.apply(tag.getString("i")).map(type -> new SavedTick<>(type,
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag.getInt("t"),
                TickPriority.byValue(tag.getInt("p"))));
    }
}
