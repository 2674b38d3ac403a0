// Stand-in for Minecraft's BundlePacket, not the real one: several packets sent as one.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public abstract class BundlePacket<T extends PacketListener> implements Packet<T> {
    private final Iterable<Packet<? super T>> packets;

    protected BundlePacket(Iterable<Packet<? super T>> packets) {
        this.packets = packets;
    }

    public Iterable<Packet<? super T>> subPackets() {
        return packets;
    }
}
