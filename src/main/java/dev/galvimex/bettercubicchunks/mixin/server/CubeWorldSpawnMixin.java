/*
 * Takes over initial spawn setup for levels driven by the cube generator. It binds the generator
 * to the level, takes its spawn, centres and sizes the world border, logs the settings and cancels
 * the vanilla method.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class CubeWorldSpawnMixin {

    /**
     * In a cube world the stock spawn search is replaced: the spawn comes from the cube generator
     * and the world border is centred on the origin with the cube world's size.
     */
    @Inject(method = "setInitialSpawn", at = @At("HEAD"), cancellable = true)
    private static void bcc$spawnOnTheTopFace(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest,
                                              boolean debug, CallbackInfo ci) {
        // Debug worlds and levels with other generators fall through to the vanilla spawn search.
        if (debug || !(level.getChunkSource().getGenerator() instanceof CubeWorldGenerator cube)) {
            return;
        }
        // The generator is bound to this level before it is asked for a spawn.
        cube.bindLevel(level);
        BlockPos spawn = cube.worldSpawn(level);
        // The spawn angle is fixed at zero.
        levelData.setSpawn(spawn, 0.0F);

        WorldBorder border = level.getWorldBorder();
        border.setCenter(0.0, 0.0);
        // The border width comes from the cube settings, so the playable area spans that many
        // blocks around the origin.
        border.setSize(cube.settings().size());

        BetterCubicChunks.LOGGER.info("Cubic World: spawn at {}, world border {} blocks, solid cube {} blocks, gravity {}",
                spawn.toShortString(), cube.settings().size(), cube.settings().solidHalf() * 2, cube.settings().gravity());
        // Cancelling also skips the rest of the vanilla method, including the bonus chest, so
        // generateBonusChest has no effect here.
        ci.cancel();
    }
}
