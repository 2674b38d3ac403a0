package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;
import com.seibel.distanthorizons.core.util.objects.quadTree.QuadTree;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree", remap = false)
public abstract class LodQuadTreeMixin {

	/** Distance between the tree's centre and the pass centre beyond which a pass is stale. */
	@Unique private static final int BCC_STALE_PASS_BLOCKS = 256;

	/**
	 * Volatile so that every thread running a pass sees the once-only flag.
	 */
	@Unique private static volatile boolean bcc$logged;

	/**
	 * Ends a retrieval pass whose centre is too far from the tree's current centre: the thread
	 * is interrupted and the pass is cancelled before it starts. Logged once, or every time with
	 * debug logging enabled.
	 */
	@Inject(method = "startQueuedRetrievalTasks(Lcom/seibel/distanthorizons/core/pos/blockPos/DhBlockPos2D;)V",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void bcc$endStalePass(DhBlockPos2D passCentre, CallbackInfo ci) {
		DhBlockPos2D treeCentre = ((QuadTree<?>) (Object) this).getCenterBlockPos();
		// Distance is Chebyshev. With the tree centred at 0,0, a pass from 200,-300 is 300 blocks
		// off and is cancelled, while one from 256,256 is not.
		if (treeCentre == null || passCentre == null
				|| treeCentre.chebyshevDist(passCentre) <= BCC_STALE_PASS_BLOCKS) return;

		if (!bcc$logged || BccConfig.get().debugLogging()) {
			bcc$logged = true;
			BetterCubicChunks.LOGGER.info(
					"Restarting Distant Horizons' LOD retrieval pass from {},{} (it started at {},{})",
					treeCentre.x, treeCentre.z, passCentre.x, passCentre.z);
		}
		// Sets the interrupt flag on the calling thread as well as skipping the method body. The
		// flag stays set for the caller to see.
		Thread.currentThread().interrupt();
		ci.cancel();
	}
}
