// Stand-in for Minecraft's DensityFunction, not the real one: a value per block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider contextProvider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        void fillAllDirectly(double[] array, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
