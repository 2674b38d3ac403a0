// Stand-in for Minecraft's LiquidBlock, not the real one: a block made of a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        this.fluid = fluid;
    }
}
