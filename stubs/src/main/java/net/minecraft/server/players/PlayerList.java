// Stand-in for Minecraft's PlayerList, not the real one: the server's players, in a plain list; respawns a player as a new player object at the overworld's spawn.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The player has no respawn point: the new player object, on the same connection and restored from the old one, stands at the adjusted shared spawn of the overworld. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player);
        ServerLevel level = server.overworld();
        BlockPos spawn = player.adjustSpawnLocation(level, level.getSharedSpawnPos());
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile());
        respawned.connection = player.connection;
        respawned.connection.player = respawned;
        respawned.restoreFrom(player, keepInventory);
        respawned.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        level.addNewPlayer(respawned);
        players.add(respawned);
        return respawned;
    }
}
