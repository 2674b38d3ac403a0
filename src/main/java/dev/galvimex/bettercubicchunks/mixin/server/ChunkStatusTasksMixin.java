/*
 * Stops vanilla per-column world generation in cubic dimensions while keeping structure starts.
 * Six stage tasks are cancelled at their start with an already completed future holding the same
 * chunk, so the chunk moves through those statuses without doing any work. Structure-start
 * generation still runs. Just before vanilla tells the level that starts are available, band
 * structure starts are added, but only when the world's generation options enable structures.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.server.gen.BandStructures;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatusTasks.class)
public abstract class ChunkStatusTasksMixin {

    /**
     * In cubic dimensions the column generation stages do nothing; the chunk completes as is.
     */
    @Inject(method = {"generateBiomes", "generateNoise", "generateSurface", "generateCarvers",
            "generateFeatures", "generateSpawn"},
            at = @At("HEAD"), cancellable = true)
    private static void bcc$skipColumnGeneration(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> neighbors,
                                                 ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Non-cubic levels fall through to vanilla; a completed future keeps the status pipeline's
        // chaining working without generating anything.
        if (CubicDimensions.isCubic(context.level())) {
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        }
    }

    /**
     * Creates the band structure starts of a cubic column, when structure generation is enabled.
     */
    @Inject(method = "generateStructureStarts",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;onStructureStartsAvailable(Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
    private static void bcc$bandStructureStarts(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> neighbors,
                                                ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // The structures option is checked here as well, and adding the band starts before
        // onStructureStartsAvailable means they already exist when the level is notified.
        if (CubicDimensions.isCubic(context.level())
                && context.level().getServer().getWorldData().worldGenOptions().generateStructures()) {
            BandStructures.createStarts(context.level(), chunk);
        }
    }
}
