// Stand-in for Minecraft's BlockRenderDispatcher, not the real one: a blank model for each block state (no models are baked) and the model block renderer a section's blocks go to.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> new SimpleBakedModel(List.of(), Map.of(), true, true, false, null, null, ItemOverrides.EMPTY));
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack, VertexConsumer consumer, boolean checkSides,
            RandomSource random) {
        modelRenderer.tesselateBlock(level, getBlockModel(state), state, pos, poseStack, consumer, checkSides, random, pos.asLong(), 0);
    }
}
