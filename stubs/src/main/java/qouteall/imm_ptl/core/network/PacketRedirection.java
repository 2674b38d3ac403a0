// Stand-in for Immersive Portals' PacketRedirection, not the real one: a packet meant for another dimension, wrapped in a payload with that dimension's id.
package qouteall.imm_ptl.core.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class PacketRedirection {
    public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "redirected"));

    public record Payload(int dimensionIntId, Packet<?> packet) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
