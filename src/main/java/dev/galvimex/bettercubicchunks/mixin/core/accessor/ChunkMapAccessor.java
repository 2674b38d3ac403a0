/*
 * Mixin generates each method here to call the ChunkMap method of the same name on the instance
 * the interface is cast to. Chunk positions are passed as packed longs.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the vanilla {@link ChunkMap} lookups for chunk holders, view distance and queue levels.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Both holder lookups may return null when no holder exists for the position.
     */
    @Invoker("getVisibleChunkIfPresent")
    @Nullable ChunkHolder bcc$getVisibleChunkIfPresent(long chunkPos);

    @Invoker("getUpdatingChunkIfPresent")
    @Nullable ChunkHolder bcc$getUpdatingChunkIfPresent(long chunkPos);

    @Invoker("getPlayerViewDistance")
    int bcc$getPlayerViewDistance(ServerPlayer player);

    @Invoker("getChunks")
    Iterable<ChunkHolder> bcc$getChunks();

    /**
     * Returns a supplier, so the queue level is read when the supplier is called, not when this
     * method is.
     */
    @Invoker("getChunkQueueLevel")
    IntSupplier bcc$getChunkQueueLevel(long chunkPos);
}
