// Stand-in for Minecraft's Fluid, not the real one: a fluid type with its default state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public final FluidState defaultFluidState() {
        return defaultState;
    }
}
