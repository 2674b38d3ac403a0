// Stand-in for Minecraft's ScreenEffectRenderer, not the real one: finds the block in front of the eyes of a player with physics, each frame; draws no overlay.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class ScreenEffectRenderer {
    /** The block that blocked the view at the last frame (null when none), the overlay that would have been drawn. */
    public static BlockState lastViewBlockingState;

    /** The overlays over the view: the in-block overlay when a block blocks the view of a player with physics. */
    public static void renderScreenEffect(Minecraft minecraft, PoseStack poseStack) {
        Player player = minecraft.player;
        if (!player.noPhysics) lastViewBlockingState = getViewBlockingState(player);
    }

    private static BlockState getViewBlockingState(Player player) {
        BlockPos pos = BlockPos.containing(player.getEyePosition());
        BlockState state = player.level().getBlockState(pos);
        return state.getRenderShape() != RenderShape.INVISIBLE && state.isViewBlocking(player.level(), pos) ? state : null;
    }
}
