// Stand-in for Minecraft's BlockEntity, not the real one.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    /** NeoForge's hook for a block entity whose chunk unloads. */
    public void onChunkUnloaded() {
    }
}
