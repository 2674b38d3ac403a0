// Stand-in for Minecraft's BlockState, not the real one.
package net.minecraft.world.level.block.state;

public class BlockState {
}
