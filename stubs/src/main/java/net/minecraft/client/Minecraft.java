// Stand-in for Minecraft's Minecraft, not the real one: the client, with its current level and player.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Thread gameThread = Thread.currentThread();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }
}
