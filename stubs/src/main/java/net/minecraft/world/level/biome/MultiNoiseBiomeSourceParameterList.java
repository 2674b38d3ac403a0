// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList, not the real one: a named biome climate table; holds no entries here.
package net.minecraft.world.level.biome;

public class MultiNoiseBiomeSourceParameterList {
}
