// Stand-in for Minecraft's BiomeFilter, not the real one: a placement filter; lets every position through.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter {
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return true;
    }
}
