// Stand-in for Minecraft's DimensionSpecialEffects, not the real one: a dimension's sky settings; keeps its cloud height.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final float cloudLevel;

    public DimensionSpecialEffects(float cloudLevel) {
        this.cloudLevel = cloudLevel;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }
}
