// Stand-in for Minecraft's ModelBlockRenderer, not the real one: renders a block's model: with checkSides a face against an occluding neighbour is culled, and each face shown adds one quad's four vertices (the model's own quads are not drawn); remembers the last model.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public BakedModel lastModel;

    public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay) {
        lastModel = model;
        for (Direction direction : Direction.values()) {
            if (checkSides && level.getBlockState(pos.relative(direction)).canOcclude()) continue;
            for (int vertex = 0; vertex < 4; vertex++) consumer.addVertex(pos.getX(), pos.getY(), pos.getZ());
        }
    }
}
