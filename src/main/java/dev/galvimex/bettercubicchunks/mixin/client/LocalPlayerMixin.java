/*
 * Tightens the hasChunkAt check in tick that lets the local player tick. Its result is kept only
 * if the player is a spectator, free movement is active, or the foot, below and eye-level cubes
 * are all fully loaded. Consecutive held ticks are counted for logging.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.client.FreeMovement;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    /**
     * Counts consecutive tick calls in which the player was held, and is reset to 0 by the first
     * allowed one.
     */
    @Unique private int bcc$heldTicks;

    @ModifyExpressionValue(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;hasChunkAt(II)Z"))
    private boolean bcc$requireCube(boolean original) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        // An unloaded column always holds the player, because original is tested before any
        // bypass.
        boolean allowed = original && (self.isSpectator()
                || FreeMovement.active
                || bcc$cubesAroundLoaded(self));
        // Logs when the player has been held for 5 ticks, every 100 held
        // ticks after that, and when a longer hold ends.
        if (allowed) {
            if (bcc$heldTicks >= 5) {
                BetterCubicChunks.LOGGER.info("Player ticks again after {} held ticks at {}", bcc$heldTicks, self.blockPosition());
            }
            bcc$heldTicks = 0;
        } else if (++bcc$heldTicks == 5 || bcc$heldTicks % 100 == 0) {
            // Recomputes the cube check for the message, since the short-circuit above may have
            // skipped it.
            BetterCubicChunks.LOGGER.info("Player held {} ticks at {}: column loaded {}, cubes around loaded {}",
                    bcc$heldTicks, self.blockPosition(), original, bcc$cubesAroundLoaded(self));
        }
        return allowed;
    }

    // The foot cube, the cube beneath, and the cube at eye level.
    @Unique
    private static boolean bcc$cubesAroundLoaded(LocalPlayer player) {
        BlockPos feet = player.blockPosition();
        // "Beneath" is taken against the player's gravity frame.
        Vec3 up = ((GravityEntity) player).bcc$frame().up();
        // Steps one block against up from the exact position. With up (0, 1, 0) at y 64.5 this is
        // y 63.5, the block at 63; with up (0, -1, 0) it is the block above.
        BlockPos below = BlockPos.containing(player.getX() - up.x, player.getY() - up.y, player.getZ() - up.z);
        return LoadedCubes.isFull(player.level(), feet)
                && LoadedCubes.isFull(player.level(), below)
                && LoadedCubes.isFull(
                        player.level(), BlockPos.containing(player.getEyePosition()));
    }
}
