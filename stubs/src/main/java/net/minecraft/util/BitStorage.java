// Stand-in for Minecraft's BitStorage, not the real one: packed fixed-width integers.
package net.minecraft.util;

public interface BitStorage {
    int getBits();

    BitStorage copy();
}
