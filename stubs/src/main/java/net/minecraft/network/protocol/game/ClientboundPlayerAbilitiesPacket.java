// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket, not the real one: the client's own player's abilities as the server set them; only flying.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public record ClientboundPlayerAbilitiesPacket(boolean isFlying) implements Packet<PacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.flying);
    }
}
