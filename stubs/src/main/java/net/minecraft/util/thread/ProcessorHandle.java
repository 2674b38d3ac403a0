// Stand-in for Minecraft's ProcessorHandle, not the real one: something that takes messages to run.
package net.minecraft.util.thread;

public interface ProcessorHandle<T> {
    void tell(T message);
}
