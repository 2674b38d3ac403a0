// Stand-in for Minecraft's FogRenderer, not the real one: the fog color is the biome's at the camera when its column is loaded (no sky, weather or distance blending); the last one set is kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    /** The fog color the last frame got. */
    public static float[] lastColor() {
        return new float[] {fogRed, fogGreen, fogBlue};
    }

    public static void setupColor(Camera activeRenderInfo, float partialTicks, ClientLevel level, int renderDistanceChunks,
            float bossColorModifier) {
        Holder<Biome> biome = level.getBiome(BlockPos.containing(activeRenderInfo.getPosition()));
        if (biome != null) {
            int fog = biome.value().getFogColor();
            fogRed = (fog >> 16 & 255) / 255.0F;
            fogGreen = (fog >> 8 & 255) / 255.0F;
            fogBlue = (fog & 255) / 255.0F;
        }
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }
}
