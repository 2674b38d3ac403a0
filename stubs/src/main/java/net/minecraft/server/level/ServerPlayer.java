// Stand-in for Minecraft's ServerPlayer, not the real one.
package net.minecraft.server.level;

public class ServerPlayer {
}
