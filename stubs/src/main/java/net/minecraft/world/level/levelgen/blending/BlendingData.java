// Stand-in for Minecraft's BlendingData, not the real one: old-chunk blending data; holds nothing here.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
