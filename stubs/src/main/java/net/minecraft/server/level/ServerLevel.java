// Stand-in for Minecraft's ServerLevel, not the real one.
package net.minecraft.server.level;

public class ServerLevel {
}
