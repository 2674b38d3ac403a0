package dev.galvimex.bettercubicchunks.mixin.compat.create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A controlled Create contraption only counts its controller as loaded once the controller's cube
 * is fully loaded, not merely once its position is loaded.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.ControlledContraptionEntity", remap = false)
public abstract class ControlledContraptionEntityMixin {

	/**
	 * Static, so one flag covers every contraption in the game, and nothing resets it. The message
	 * can appear only once until the game restarts.
	 */
	@Unique
	private static boolean bcc$saidWaiting;

	/**
	 * This wraps the isLoaded call in both tickContraption and getController. With require = 0, a
	 * missing target does not stop loading. The wrapper can only turn a true into false, never the
	 * reverse.
	 */
	@WrapOperation(method = { "tickContraption()V",
			"getController()Lcom/simibubi/create/content/contraptions/IControlContraption;" },
		at = @At(value = "INVOKE",
				target = "Lnet/minecraft/world/level/Level;isLoaded(Lnet/minecraft/core/BlockPos;)Z"),
		require = 0)
	private boolean bcc$controllerCubeLoaded(Level level, BlockPos pos, Operation<Boolean> original) {
		// The vanilla check runs first. If the position itself is not loaded, the cube is never
		// asked about.
		if (!original.call(level, pos)) {
			return false;
		}
		// The controller's cube must be fully loaded, not just its position.
		if (LoadedCubes.isFull(level, pos)) {
			return true;
		}
		// Logged once per game on the server, not once per contraption.
		if (!bcc$saidWaiting && !level.isClientSide()) {
			bcc$saidWaiting = true;
			BetterCubicChunks.LOGGER.info(
				"A Create contraption waits for the cube of its controller at {} (said once a game)",
				pos.toShortString());
		}
		return false;
	}
}
