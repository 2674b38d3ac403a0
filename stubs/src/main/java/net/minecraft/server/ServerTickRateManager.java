// Stand-in for Minecraft's ServerTickRateManager, not the real one: a steady 20 ticks per second, never sprinting.
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean isSprinting() {
        return false;
    }

    public long nanosecondsPerTick() {
        return 50_000_000L;
    }
}
