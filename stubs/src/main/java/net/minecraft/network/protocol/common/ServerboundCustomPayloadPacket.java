// Stand-in for Minecraft's ServerboundCustomPayloadPacket, not the real one: carries one mod payload to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<PacketListener> {
}
