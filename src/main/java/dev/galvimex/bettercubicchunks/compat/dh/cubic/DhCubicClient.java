package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.client.ClientRealTerrain;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Client side of the cubic feature: tells the locally installed DH how far the real terrain
 * reaches and how large the globe is.
 */
public final class DhCubicClient {
	private static boolean registered;

	private DhCubicClient() {
	}

	/** Ticks the real terrain tracker and registers the providers with DH once. */
	public static void tick(class_638 level) {
		ClientRealTerrain.tick(level);
		if (registered) {
			return;
		}
		registered = true;
		try {
			DhApiCubic.setRealTerrainRadiusProvider(clientLevel ->
				clientLevel == class_310.method_1551().field_1687 ? ClientRealTerrain.radius() : -1);
		} catch (LinkageError e) {
			BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does not take the real terrain's radius; distant terrain may show a gap at the edge of the real terrain while travelling");
		}
		try {
			// A radius of 0 leaves distant terrain flat.
			DhApiCubic.setGlobeRadiusProvider(clientLevel -> clientLevel instanceof class_638 client
				? ClientCubicState.globeRadius(client.method_27983()) : 0D);
		} catch (LinkageError e) {
			BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does not take a globe's radius; distant terrain stays flat");
		}
	}
}
