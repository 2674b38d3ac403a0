// Stand-in for Minecraft's WorldGenContext, not the real one: the level a generation task runs for.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;

public record WorldGenContext(ServerLevel level) {
}
