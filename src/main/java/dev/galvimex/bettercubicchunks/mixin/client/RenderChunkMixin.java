/*
 * Marks each section of the wrapped column that has no data in a bit set when the render chunk is
 * built, then answers block-state lookups inside those sections with stone. The set is written
 * once by the constructor hook and only read afterwards. It stays null when the column has no
 * cubic state or no section is missing, so lookups then fall through to vanilla.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks cubes without data in a RenderChunk solid, so faces shared with such a neighbour section
 * are culled like any block-against-block face.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.RenderChunk")
public abstract class RenderChunkMixin {

    @Shadow
    @Final
    private LevelChunk wrapped;

    @Unique
    @Nullable
    private BitSet bcc$missing;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$noteMissingCubes(LevelChunk wrapped, CallbackInfo ci) {
        // Columns without cubic state leave the field null, which keeps every lookup on the
        // vanilla path.
        CubicColumnState state = ((ICubicColumn) wrapped).bcc$state();
        if (state == null) {
            return;
        }
        BitSet missing = new BitSet(state.sectionCount());
        for (int sectionIndex = 0; sectionIndex < state.sectionCount(); sectionIndex++) {
            if (!state.hasData(sectionIndex)) {
                missing.set(sectionIndex);
            }
        }
        // No missing cubes: skip the per-lookup check entirely.
        bcc$missing = missing.isEmpty() ? null : missing;
    }

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void bcc$solidWhereUnknown(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BitSet missing = bcc$missing;
        if (missing == null) {
            return;
        }
        int sectionIndex = wrapped.getSectionIndex(pos.getY());
        // The lower bound guards BitSet.get, which throws on a negative index. size() is the set's
        // bit capacity, a multiple of 64, not the section count, and indices past the last set bit
        // read false.
        if (sectionIndex >= 0 && sectionIndex < missing.size() && missing.get(sectionIndex)) {
            cir.setReturnValue(Blocks.STONE.defaultBlockState());
        }
    }
}
