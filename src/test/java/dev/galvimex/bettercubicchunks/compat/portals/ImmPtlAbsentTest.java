/*
 * With Immersive Portals absent, initialising the mod leaves PortalCompat inactive even though the
 * compat flag is on by default.
 */
package dev.galvimex.bettercubicchunks.compat.portals;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class ImmPtlAbsentTest {
    @Test
    void noBridgeWithoutImmersivePortals() {
        assertTrue(BccConfig.get().compat().immersivePortals());
        new BetterCubicChunksFabric().onInitialize();
        assertFalse(PortalCompat.active());
    }
}
