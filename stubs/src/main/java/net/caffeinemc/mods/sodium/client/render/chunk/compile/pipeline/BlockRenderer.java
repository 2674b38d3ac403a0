// Stand-in for Sodium's BlockRenderer, not the real one: remembers the last model it was asked to mesh; meshes nothing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderer {
    public BakedModel lastModel;

    public void renderModel(BakedModel model, BlockState state, BlockPos pos, BlockPos origin) {
        this.lastModel = model;
    }
}
