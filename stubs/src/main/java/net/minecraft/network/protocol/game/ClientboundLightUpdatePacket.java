// Stand-in for Minecraft's ClientboundLightUpdatePacket, not the real one: a column's light sections to send.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<PacketListener> {
    private final ChunkPos pos;
    private final BitSet skyYMask;
    private final BitSet blockYMask;

    /**
     * Ignores lightEngine; the real packet copies the light data from it.
     */
    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyYMask, BitSet blockYMask) {
        this.pos = pos;
        this.skyYMask = skyYMask;
        this.blockYMask = blockYMask;
    }
}
