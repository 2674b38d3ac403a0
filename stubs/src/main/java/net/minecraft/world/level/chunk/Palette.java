// Stand-in for Minecraft's Palette, not the real one: maps small ids to values.
package net.minecraft.world.level.chunk;

public interface Palette<T> {
    T valueFor(int id);

    int getSize();
}
