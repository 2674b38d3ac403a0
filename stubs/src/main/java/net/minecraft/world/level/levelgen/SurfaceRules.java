// Stand-in for Minecraft's SurfaceRules, not the real one: only the rule source type.
package net.minecraft.world.level.levelgen;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    public interface RuleSource {
    }
}
