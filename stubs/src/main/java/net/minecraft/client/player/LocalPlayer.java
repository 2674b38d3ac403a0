// Stand-in for Minecraft's LocalPlayer, not the real one: the client's own player and its connection; it ticks (and so moves) only where its column is loaded.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(Level level) {
        this(level, null);
    }

    public LocalPlayer(Level level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (level().hasChunkAt(getBlockX(), getBlockZ())) {
            super.tick();
        }
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }
}
