/*
 * At the end of each chunk-cache tick, advances the level's cubic state inside its own profiler
 * section. At the start of each light update, it passes the changed section position to that
 * state. Both hooks do nothing when the level has no cubic state.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.function.BooleanSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the cube pipeline from the chunk cache tick, and forwards section light changes to
 * the cube cache.
 */
@Mixin(value = ServerChunkCache.class, priority = 1200)
public abstract class ServerChunkCacheMixin {
    @Shadow @Final ServerLevel level;

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;Z)V", at = @At("TAIL"))
    private void bcc$tickCubes(BooleanSupplier hasTimeLeft, boolean tickChunks, CallbackInfo ci) {
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        if (cubic != null) {
            // The push and pop pair shows the cube work as its own bcc_cubes entry in the
            // profiler. The pop follows tick so the profiler's section stack stays paired.
            level.getProfiler().push("bcc_cubes");
            cubic.tick();
            level.getProfiler().pop();
        }
    }

    /**
     * Runs at HEAD, before vanilla handles the update, for both light layers alike, and only the
     * section position is forwarded.
     */
    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void bcc$forwardCubeLight(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        if (cubic != null) {
            cubic.onSectionLightChanged(pos);
        }
    }
}
