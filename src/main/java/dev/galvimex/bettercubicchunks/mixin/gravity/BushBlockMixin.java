package dev.galvimex.bettercubicchunks.mixin.gravity;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * On a level with gravity fields a bush checks the block it grows out of,
 * found through {@link CubeFrame#ofBlock}, instead of the block below it.
 * On other levels this is vanilla.
 */
@Mixin(BushBlock.class)
public abstract class BushBlockMixin {

    /**
     * Redirects the below() call inside canSurvive; the trailing parameters receive canSurvive's
     * own arguments, which Redirect passes after the receiver of the call.
     */
    @Redirect(
        method = "canSurvive",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;below()Lnet/minecraft/core/BlockPos;")
    )
    private BlockPos bcc$underInFrame(BlockPos self, BlockState state,
                                      LevelReader level, BlockPos pos) {
        // Only a Level can have gravity fields, so any other LevelReader, or a level without
        // fields, gets the plain block below.
        if (!(level instanceof Level real) || GravityFields.of(real) == null) {
            return self.below();
        }

        // The supporting block lies opposite the cube cell's surface normal.
        CubeFrame frame = CubeFrame.ofBlock(self.getX(), self.getY(), self.getZ());
        return self.relative(frame.normal().getOpposite());
    }
}
