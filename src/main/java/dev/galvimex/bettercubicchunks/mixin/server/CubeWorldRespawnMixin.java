/*
 * Takes over a player's respawn-position adjustment in levels whose chunk generator is the cube
 * generator, returning the generator's standing spot near the requested position.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In a cube world, respawn positions are moved to a standing place chosen by the cube generator.
 */
@Mixin(ServerPlayer.class)
public abstract class CubeWorldRespawnMixin {

    @Inject(method = "adjustSpawnLocation", at = @At("HEAD"), cancellable = true)
    private void bcc$standOnTheTopFace(ServerLevel level, BlockPos pos, CallbackInfoReturnable<BlockPos> cir) {
        // With any other generator nothing is cancelled and the vanilla adjustment runs.
        if (level.getChunkSource().getGenerator() instanceof CubeWorldGenerator cube) {
            cir.setReturnValue(cube.standingNear(level, pos));
        }
    }
}
