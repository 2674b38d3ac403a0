// Stand-in for Minecraft's SkyLightEngine, not the real one: the sky light engine; does nothing.
package net.minecraft.world.level.lighting;

public final class SkyLightEngine {
}
