/*
 * With Immersive Portals loaded, initialising the mod installs an ImmPtlBridge. Once the config
 * flag is turned off and the mod is initialised again, no bridge is active.
 */
package dev.galvimex.bettercubicchunks.compat.portals;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;
import dev.galvimex.bettercubicchunks.fabric.compat.portals.ImmPtlBridge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Mods({"immersive_portals"})
class ImmPtlBridgeInstallTest {
    @Test
    void bridgeFollowsTheCompatFlag() {
        new BetterCubicChunksFabric().onInitialize();
        assertInstanceOf(ImmPtlBridge.class, PortalCompat.bridge());
        // Clears the bridge from the first run, so the second initialisation's result is the only
        // one seen.
        PortalCompat.setBridge(null);
        // Serialises the live config to its template text, turns the flag off by text replacement,
        // then parses the text and installs the result.
        String off = BccConfig.template(BccConfig.get()).replace("\"immersivePortals\": true", "\"immersivePortals\": false");
        BccConfig.update(BccConfig.parse(off).config());
        assertFalse(BccConfig.get().compat().immersivePortals());
        new BetterCubicChunksFabric().onInitialize();
        assertFalse(PortalCompat.active());
    }
}
