// Stand-in for Immersive Portals' ChunkLoader, not the real one: a ring of chunks kept loaded around a center.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {
}
