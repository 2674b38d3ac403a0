/*
 * Exposes sky light engine helpers for the lowest source height, per-chunk sky sources and
 * section-edge tests, plus the shared empty sources object.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SkyLightEngine.class)
public interface SkyLightEngineAccessor {

    @Invoker("getLowestSourceY")
    int bcc$getLowestSourceY(int x, int z, int y);

    /**
     * Marked nullable, so callers must handle a chunk that has no sources.
     */
    @Invoker("getChunkSources")
    @Nullable ChunkSkyLightSources bcc$getChunkSources(int chunkX, int chunkZ);

    /**
     * Mixin replaces the body of this static invoker, so the AssertionError is thrown only if the
     * invoker was not applied.
     */
    @Invoker("crossedSectionEdge")
    static boolean bcc$crossedSectionEdge(Direction dir, int x, int z) {
        throw new AssertionError();
    }

    @Accessor("emptyChunkSources")
    ChunkSkyLightSources bcc$emptyChunkSources();
}
