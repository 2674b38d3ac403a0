// Stand-in for Minecraft's ClientPacketListener, not the real one: the client's side of a connection (what it sends, kept in order) and the payload channels the server has.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientPacketListener {
    private final Connection connection;
    private final Set<CustomPacketPayload.Type<?>> channels;
    private ClientLevel level;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ClientPacketListener(Connection connection, Set<CustomPacketPayload.Type<?>> channels) {
        this.connection = connection;
        this.channels = channels;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    public void sendCommand(String command) {
    }

    public void send(Packet<?> packet) {
        // Packets are only recorded in sent and never reach the connection, as they do in
        // Minecraft.
        sent.add(packet);
    }

    public void handleLogin(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Position and rotation are always taken as absolute, and nothing is sent back, whereas
        // Minecraft applies the packet's relative flags and confirms the teleport to the server.
        player.setPos(packet.x(), packet.y(), packet.z());
        player.xo = packet.x();
        player.yo = packet.y();
        player.zo = packet.z();
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
    }

    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        Minecraft.getInstance().player.getAbilities().flying = packet.isFlying();
    }

    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
        queueLightRemoval(packet);
    }

    private void queueLightRemoval(ClientboundForgetLevelChunkPacket packet) {
        ChunkPos pos = packet.pos();
        level.queueLightUpdate(() -> {
            LevelLightEngine lightEngine = level.getLightEngine();
            lightEngine.setLightEnabled(pos, false);
            for (int y = lightEngine.getMinLightSection(); y < lightEngine.getMaxLightSection(); y++) {
                lightEngine.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, y), null);
                lightEngine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, y), null);
            }
        });
    }

    private void readSectionList(int x, int z, LevelLightEngine lightEngine, LightLayer lightLayer, BitSet mask,
            BitSet emptyMask, Iterator<byte[]> updates) {
        for (int i = 0; i < lightEngine.getLightSectionCount(); i++) {
            int y = lightEngine.getMinLightSection() + i;
            boolean hasData = mask.get(i);
            if (hasData || emptyMask.get(i)) {
                lightEngine.queueSectionData(lightLayer, SectionPos.of(x, y, z), hasData ? new DataLayer(updates.next().clone()) : new DataLayer());
                level.setSectionDirtyWithNeighbors(x, y, z);
            }
        }
    }
}
