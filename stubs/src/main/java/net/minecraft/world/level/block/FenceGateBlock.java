// Stand-in for Minecraft's FenceGateBlock, not the real one: a fence gate block type.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
