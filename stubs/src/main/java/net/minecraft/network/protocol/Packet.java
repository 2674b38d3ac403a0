// Stand-in for Minecraft's Packet, not the real one: a message sent over a connection.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
