// Stand-in for Minecraft's PositionalRandomFactory, not the real one: a random source per block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
