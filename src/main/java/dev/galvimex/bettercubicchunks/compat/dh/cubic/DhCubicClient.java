package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.client.ClientRealTerrain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client side of the cubic feature: tells the locally installed DH how far the real terrain
 * reaches and how large the globe is.
 */
public final class DhCubicClient {
	private static boolean registered;

	private DhCubicClient() {
	}

	/** Ticks the real terrain tracker and registers the providers with DH once. */
	public static void tick(ClientLevel level) {
		ClientRealTerrain.tick(level);
		if (registered) {
			return;
		}
		registered = true;
		try {
			DhApiCubic.setRealTerrainRadiusProvider(clientLevel ->
				clientLevel == Minecraft.getInstance().level ? ClientRealTerrain.radius() : -1);
		} catch (LinkageError e) {
			BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does not take the real terrain's radius; distant terrain may show a gap at the edge of the real terrain while travelling");
		}
		try {
			// A radius of 0 leaves distant terrain flat.
			DhApiCubic.setGlobeRadiusProvider(clientLevel -> clientLevel instanceof ClientLevel client
				? ClientCubicState.globeRadius(client.dimension()) : 0D);
		} catch (LinkageError e) {
			BetterCubicChunks.LOGGER.info("This cubic build of Distant Horizons does not take a globe's radius; distant terrain stays flat");
		}
	}
}
