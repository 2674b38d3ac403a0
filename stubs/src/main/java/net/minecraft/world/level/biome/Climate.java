// Stand-in for Minecraft's Climate, not the real one: samples six density functions at a quart position.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /**
     * An empty record in this stub, unlike Minecraft, where it holds six climate parameter ranges
     * and an offset.
     */
    public record ParameterPoint() {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
            List<ParameterPoint> spawnTarget) {

        public TargetPoint sample(int x, int y, int z) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(
                    QuartPos.toBlock(x), QuartPos.toBlock(y), QuartPos.toBlock(z));
            return new TargetPoint(quantize(temperature, at), quantize(humidity, at), quantize(continentalness, at),
                    quantize(erosion, at), quantize(depth, at), quantize(weirdness, at));
        }

        private static long quantize(DensityFunction function, DensityFunction.FunctionContext at) {
            return (long) ((float) function.compute(at) * 10000.0F);
        }
    }
}
