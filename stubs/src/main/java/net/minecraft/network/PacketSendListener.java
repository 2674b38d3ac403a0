// Stand-in for Minecraft's PacketSendListener, not the real one: told about a sent packet.
package net.minecraft.network;

public interface PacketSendListener {
}
