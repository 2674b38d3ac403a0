// Stand-in for Minecraft's MaterialRuleList, not the real one: the first block state any of its fillers gives.
package net.minecraft.world.level.levelgen.material;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

public record MaterialRuleList(List<NoiseChunk.BlockStateFiller> materialRuleList) implements NoiseChunk.BlockStateFiller {
    @Override
    public BlockState calculate(DensityFunction.FunctionContext context) {
        for (NoiseChunk.BlockStateFiller filler : materialRuleList) {
            BlockState state = filler.calculate(context);
            if (state != null) return state;
        }
        return null;
    }
}
