/*
 * Gates DH's chunk updates at HEAD, before DH does any work, on whether the wrapped chunk is a
 * cubic column.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhChunkWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops DH chunk updates for cubic columns, except while {@link DhHooks#isHandingOff()} is true;
 * even then, empty cubic columns are dropped.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.SharedApi", remap = false)
public abstract class SharedApiMixin {

    @Inject(method = "applyChunkUpdate", at = @At("HEAD"), cancellable = true)
    private void bcc$onlyCheckedCubicColumns(IChunkWrapper chunkWrapper, ILevelWrapper levelWrapper,
                                             boolean waitForLoadedWorld, CallbackInfo ci) {
        // Wrappers that are not IBccDhChunkWrapper, and columns that are not cubic, go to DH
        // unchanged.
        if (!(chunkWrapper instanceof IBccDhChunkWrapper bcc) || !((ICubicColumn) bcc.bcc$chunk()).bcc$isCubic()) return;

        // The cases are: not handing off, dropped; handing off with an empty column, dropped;
        // handing off with a non-empty column, applied by DH.
        if (!DhHooks.isHandingOff() || bcc.bcc$isEmptyCubicColumn()) {
            ci.cancel();
        }
    }
}
