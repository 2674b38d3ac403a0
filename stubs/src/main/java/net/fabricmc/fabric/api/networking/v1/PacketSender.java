// Stand-in for Fabric API's PacketSender, not the real one: sends packets to one connection.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
