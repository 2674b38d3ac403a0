// Stand-in for Immersive Portals' ChunkVisibility, not the real one: the loader rings around a player, at the portals near it (direct) and at the portals near their destinations (indirect, through them).
package qouteall.imm_ptl.core.chunk_loading;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

public class ChunkVisibility {
    /**
     * Every loader and the portal search use this fixed eight-chunk radius, whereas Immersive
     * Portals takes the player's load distance from the server's view distance.
     */
    public static int radius = 8;

    public static void foreachBaseChunkLoaders(ServerPlayer player, Consumer<ChunkLoader> func) {
        func.accept(playerDirectLoader(player));
        for (Portal portal : portalsNear(player.serverLevel(), player.position())) {
            func.accept(getGeneralDirectPortalLoader(player, portal));
            ServerLevel beyond = player.server.getLevel(portal.dimensionTo);
            if (beyond == null) continue;
            Vec3 transformed = portal.transformPoint(player.position());
            for (Portal inner : portalsNear(beyond, transformed)) func.accept(getGeneralPortalIndirectLoader(player, transformed, inner));
        }
    }

    private static List<? extends Portal> portalsNear(ServerLevel level, Vec3 pos) {
        return level.getEntities(Portal.ENTITY_TYPE, portal -> portal.distanceToSqr(pos.x, pos.y, pos.z) <= radius * 16 * radius * 16);
    }

    public static ChunkLoader playerDirectLoader(ServerPlayer player) {
        return new ChunkLoader(player.level().dimension(), player.chunkPosition().x, player.chunkPosition().z, radius);
    }

    public static ChunkLoader getGeneralDirectPortalLoader(ServerPlayer player, Portal portal) {
        return at(portal, portal.getDestPos());
    }

    public static ChunkLoader getGeneralPortalIndirectLoader(ServerPlayer player, Vec3 transformedPos, Portal portal) {
        return at(portal, transformedPos);
    }

    private static ChunkLoader at(Portal portal, Vec3 pos) {
        return new ChunkLoader(portal.dimensionTo, (int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4, radius);
    }
}
