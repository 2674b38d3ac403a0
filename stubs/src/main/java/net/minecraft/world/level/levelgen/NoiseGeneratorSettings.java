// Stand-in for Minecraft's NoiseGeneratorSettings, not the real one: only a sea level.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(int seaLevel) {
}
