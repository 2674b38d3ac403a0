// Stand-in for Minecraft's PacketListener, not the real one: something that handles received packets.
package net.minecraft.network;

public interface PacketListener {
}
