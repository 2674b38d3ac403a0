/*
 * Hooks the per-column save and the save-all pass of a server level so that a cubic level's cubes
 * are written along with its columns. Before each column save, the column's cube data is flushed
 * through the level's cubic handler. A column whose cubic state reports its own changes is then
 * flagged unsaved, so the vanilla save that follows still writes it. Both hooks do nothing when
 * the level has no cubic handler, and the per-column hook also needs the column's cubic state.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @Shadow
    @Final
    ServerLevel level;

    @Inject(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z", at = @At("HEAD"))
    private void bcc$saveCubes(ChunkAccess chunk, CallbackInfoReturnable<Boolean> cir) {
        // With no cubic handler, or no state on the column, the vanilla save runs unchanged.
        CubicServerLevel cubic = ((ICubicServerLevel) this.level).bcc$cubic();
        if (cubic == null) {
            return;
        }
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return;
        }
        // an unsaved column may hold changed block entities, which are stored in the cubes
        if (chunk.isUnsaved()) {
            cubic.markBlockEntityCubesDirty(chunk);
        }
        // Cubes are written here whatever the vanilla body later decides about the column itself.
        cubic.saveDirtyCubes(chunk);
        if (state.consumeColumnDirty()) {
            // flagging the column dirty here keeps it in ChunkMap's write pipeline
            chunk.setUnsaved(true);
        }
    }

    /**
     * Cube saving runs before vanilla saves its chunks and gets the same flush flag.
     */
    @Inject(method = "saveAllChunks", at = @At("HEAD"))
    private void bcc$saveAllCubes(boolean flush, CallbackInfo ci) {
        CubicServerLevel cubic = ((ICubicServerLevel) this.level).bcc$cubic();
        if (cubic != null) {
            cubic.saveAll(flush);
        }
    }
}
