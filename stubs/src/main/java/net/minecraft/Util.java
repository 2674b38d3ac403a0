// Stand-in for Minecraft's Util, not the real one: a clock.
package net.minecraft;

public final class Util {
    public static long getNanos() {
        return System.nanoTime();
    }
}
