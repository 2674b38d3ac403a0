// Stand-in for Minecraft's ChunkTaskPriorityQueueSorter, not the real one: only its task messages.
package net.minecraft.server.level;

import java.util.function.IntSupplier;

public class ChunkTaskPriorityQueueSorter {
    public static Message<Runnable> message(Runnable task, long pos, IntSupplier level) {
        return new Message<>(task, pos, level);
    }

    public static final class Message<T> {
        final T task;
        final long pos;
        final IntSupplier level;

        Message(T task, long pos, IntSupplier level) {
            this.task = task;
            this.pos = pos;
            this.level = level;
        }
    }
}
