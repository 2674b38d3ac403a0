// Stand-in for Minecraft's WorldGenRegion, not the real one: the chunk area a generation step works on.
package net.minecraft.server.level;

public class WorldGenRegion {
}
