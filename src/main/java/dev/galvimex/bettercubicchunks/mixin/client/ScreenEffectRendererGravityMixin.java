/*
 * Replaces the in-block overlay probes for players whose gravity frame is not UP. Both hooks find
 * the first view-blocking block among eight points around the eye, then cancel vanilla with that
 * block's state, or with null when none is found. The eight offsets are built in the player's own
 * axes and passed through the frame's toWorld methods before being added to the eye position. The
 * UP frame returns early and leaves the vanilla code untouched.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In-block overlays are view-blocking checks around the eye. With a gravity frame other than
 * {@link CubeFrame#UP}, the probe offsets run along the player's frame axes instead of the world
 * axes. The identity frame keeps the vanilla path.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectRendererGravityMixin {

    @Inject(method = "getViewBlockingState", at = @At("HEAD"), cancellable = true)
    private static void bcc$sampleAroundFrameEye(Player player, CallbackInfoReturnable<BlockState> cir) {
        CubeFrame frame = ((GravityEntity) player).bcc$frame();
        if (frame == CubeFrame.UP) {
            return;
        }
        BlockPos head = bcc$viewBlockingPos(player, frame);
        // Returning null also cancels vanilla, so for a non-UP frame no overlay is drawn when no
        // probe hits.
        cir.setReturnValue(head == null ? null : player.level().getBlockState(head));
    }

    // Optional target: only present in some environments, hence require = 0.
    @SuppressWarnings("MixinAnnotationTarget")
    @Inject(method = "getOverlayBlock", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void bcc$overlayBlockAroundFrameEye(Player player,
            CallbackInfoReturnable<org.apache.commons.lang3.tuple.Pair<BlockState, BlockPos>> cir) {
        CubeFrame frame = ((GravityEntity) player).bcc$frame();
        if (frame == CubeFrame.UP) {
            return;
        }
        BlockPos head = bcc$viewBlockingPos(player, frame);
        // Same probe, but the result pairs the blocking state with its position, or is null when
        // nothing blocks.
        cir.setReturnValue(head == null ? null : org.apache.commons.lang3.tuple.Pair.of(player.level().getBlockState(head), head));
    }

    /** Vanilla's 8-corner view-blocking probe, but the offsets run along the player's frame axes. */
    @Unique
    @Nullable
    private static BlockPos bcc$viewBlockingPos(Player player, CubeFrame frame) {
        Vec3 eye = player.getEyePosition();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Bits 0, 1 and 2 of i pick the sign of the x, y and z offset, each ±0.5 before scaling;
        // for i = 5 (binary 101) and width 0.6, dx = 0.5 × 0.6 × 0.8 = 0.24, dy = -0.05 × scale,
        // dz = 0.24.
        for (int i = 0; i < 8; i++) {
            double dx = (((i >> 0) % 2) - 0.5F) * player.getBbWidth() * 0.8F;
            double dy = (((i >> 1) % 2) - 0.5F) * 0.1F * player.getScale();
            double dz = (((i >> 2) % 2) - 0.5F) * player.getBbWidth() * 0.8F;
            pos.set(eye.x + frame.toWorldX(dx, dy, dz), eye.y + frame.toWorldY(dx, dy, dz),
                    eye.z + frame.toWorldZ(dx, dy, dz));
            BlockState state = player.level().getBlockState(pos);
            if (state.getRenderShape() != RenderShape.INVISIBLE
                    && state.isViewBlocking(player.level(), pos)) {
                // The mutable position is reused by the loop, so the hit is copied before
                // returning.
                return pos.immutable();
            }
        }
        return null;
    }
}
