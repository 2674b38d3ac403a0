/*
 * Wraps ConfiguredFeature.place inside a CubeGenRegion. Only a top-level call, one made while the
 * region's placement depth is 0, is re-anchored and checked against the region, and it gets a
 * random derived from its anchored origin. Nested placements a feature makes while running keep
 * their caller's origin and random. Every cube-region call is bracketed by enterPlacement and
 * exitPlacement. The exit runs in finally, so the depth is restored on a return and on both
 * exception paths.
 */
package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {

    /**
     * Static and shared by all configured features, so after the first warning is written later
     * LOD failures are dropped without logging.
     */
    @Unique
    private static volatile boolean bcc$lodFeatureFailureLogged;

    @SuppressWarnings("null")
    @WrapMethod(method = "place(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z")
    private boolean bcc$windowedPlace(WorldGenLevel level, ChunkGenerator generator,
                                      RandomSource random, BlockPos origin,
                                      Operation<Boolean> original) {
        if (level instanceof dev.galvimex.bettercubicchunks.server.gen.CubeGenRegion window) {
            // Depth 0 means no placement of this region is in progress, so this call was not
            // issued from inside another feature.
            boolean topLevel = window.placementDepth() == 0;

            if (topLevel) {
                var anchor = window.anchorUnplaced(origin);

                // A null anchor drops the candidate; it reports not placed and never touches the
                // depth.
                if (anchor == null) {
                    return false;
                }

                origin = anchor;

                // The region check uses the anchored origin, not the one the caller passed.
                if (!window.acceptsTopLevelPosition(origin)) {
                    return false;
                }

                // Replaces the caller's random with one the region derives from the anchored
                // origin.
                random = window.derivedRandom(origin);
            }

            // Depth rises only after the top-level checks pass, so rejected candidates never reach
            // the try block or exitPlacement.
            window.enterPlacement();

            try {
                return original.call(level, generator, random, origin);
            } catch (RuntimeException failure) {
                // Only standalone (Distant Horizons LOD) passes leave a failed
                // feature out; ordinary generation rethrows the failure.
                if (!window.isStandalone()) {
                    throw failure;
                }

                if (!bcc$lodFeatureFailureLogged) {
                    bcc$lodFeatureFailureLogged = true;
                    BetterCubicChunks.LOGGER.warn(
                        "A feature failed in a Distant Horizons LOD decoration pass at {} and was left out (logged once)",
                        origin, failure
                    );
                }

                // A standalone failure reports the feature as not placed instead of failing the
                // pass.
                return false;
            } finally {
                window.exitPlacement();
            }
        }

        // Non-cube levels call the original with the caller's arguments unchanged.
        return original.call(level, generator, random, origin);
    }
}
