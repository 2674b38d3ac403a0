// Stand-in for Immersive Portals' McHelper, not the real one: spawns nothing.
package qouteall.imm_ptl.core;

import net.minecraft.world.entity.Entity;

public class McHelper {
    public static void spawnServerEntity(Entity entity) {
    }
}
