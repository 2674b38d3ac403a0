// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket, not the real one: tells the client to drop a column.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<PacketListener> {
}
