// Stand-in for Minecraft's ServerPlayer, not the real one: a player on a server, with its profile and connection; a teleport or a change of abilities is sent to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final GameProfile gameProfile;

    public ServerPlayer(ServerLevel level) {
        super(level);
        this.server = level.getServer();
        this.gameProfile = new GameProfile(getUUID(), "Player");
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level);
        this.server = server;
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) {
        return pos;
    }

    /**
     * Copies nothing from the old player, unlike Minecraft, which carries over its inventory,
     * experience and other state.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
    }

    /**
     * Always true here, while Minecraft gives false when the player already has that mode.
     */
    public boolean setGameMode(GameType gameMode) {
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (connection != null) connection.send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public void onUpdateAbilities() {
        if (connection != null) connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }
}
