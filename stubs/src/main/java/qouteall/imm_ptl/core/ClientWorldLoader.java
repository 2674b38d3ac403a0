// Stand-in for Immersive Portals' ClientWorldLoader, not the real one: a settable initialized flag and the client worlds by dimension.
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientWorldLoader {
    public static boolean isInitialized;
    public static final Map<ResourceKey<Level>, ClientLevel> clientWorldMap = new HashMap<>();

    public static boolean getIsInitialized() {
        return isInitialized;
    }

    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        return clientWorldMap.get(dimension);
    }
}
