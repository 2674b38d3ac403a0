// Stand-in for Minecraft's ClientboundPlayerPositionPacket, not the real one: where the server put the client's own player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<PacketListener> {
}
