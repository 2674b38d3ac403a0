// Stand-in for Immersive Portals' McHelper, not the real one: adds an entity to its server level.
package qouteall.imm_ptl.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class McHelper {
    public static void spawnServerEntity(Entity entity) {
        ((ServerLevel) entity.level()).addFreshEntity(entity);
    }
}
