// Stand-in for Minecraft's GenerationStep, not the real one: the carving steps.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    public enum Carving {
        AIR,
        LIQUID
    }
}
