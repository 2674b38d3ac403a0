// Stand-in for Immersive Portals' PortalAPI, not the real one: a dimension's int id is its place among the server's levels.
package qouteall.imm_ptl.core.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class PortalAPI {
    public static ResourceKey<Level> serverIntToDimKey(MinecraftServer server, int integerId) {
        int id = 0;
        for (ServerLevel level : server.getAllLevels()) {
            if (id++ == integerId) return level.dimension();
        }
        return null;
    }
}
