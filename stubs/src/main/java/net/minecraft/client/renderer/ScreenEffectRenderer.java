// Stand-in for Minecraft's ScreenEffectRenderer, not the real one: finds the block in front of the eyes; draws no overlay.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class ScreenEffectRenderer {
    private static BlockState getViewBlockingState(Player player) {
        BlockPos pos = BlockPos.containing(player.getEyePosition());
        BlockState state = player.level().getBlockState(pos);
        return state.getRenderShape() != RenderShape.INVISIBLE && state.isViewBlocking(player.level(), pos) ? state : null;
    }
}
