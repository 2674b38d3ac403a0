// Stand-in for Minecraft's NoiseRouter, not the real one: the climate and terrain density functions.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(
        DensityFunction temperature,
        DensityFunction vegetation,
        DensityFunction continents,
        DensityFunction erosion,
        DensityFunction depth,
        DensityFunction ridges,
        DensityFunction initialDensityWithoutJaggedness,
        DensityFunction finalDensity) {

    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapAll(visitor), vegetation.mapAll(visitor), continents.mapAll(visitor),
                erosion.mapAll(visitor), depth.mapAll(visitor), ridges.mapAll(visitor),
                initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
