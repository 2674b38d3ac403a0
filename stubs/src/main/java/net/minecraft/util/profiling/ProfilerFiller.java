// Stand-in for Minecraft's ProfilerFiller, not the real one: profiler sections; records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void push(String name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
        pop();
        push(name);
    }
}
