/*
 * Records at construction whether the level's dimension type is cubic and exposes that flag; on
 * each block entity change in a cubic server level, it marks the cube holding that block dirty in
 * its column's cube state.
 */
package dev.galvimex.bettercubicchunks.mixin.core.level;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detects cube dimensions and marks the owning cube dirty when a block entity
 * changes.
 */
@Mixin(Level.class)
public abstract class LevelMixin implements CubicDimensions.ICubicLevel {
    @Unique
    private boolean bcc$cubic;

    /**
     * Runs at RETURN of the constructor, so the dimension type argument is captured through the
     * local and the flag is set before any later call reads it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$detectCubic(CallbackInfo ci,
            @Local(argsOnly = true) Holder<DimensionType> dimensionType) {
        this.bcc$cubic = CubicDimensions.isCubic(dimensionType);
    }

    @Override
    public boolean bcc$isCubic() {
        return this.bcc$cubic;
    }

    @Inject(method = "blockEntityChanged", at = @At("HEAD"))
    private void bcc$markCubeDirty(BlockPos pos, CallbackInfo ci) {
        Level self = (Level) (Object) this;
        // Non-cubic levels, clients and positions whose chunk is absent are skipped, so getChunkAt
        // is only reached for present chunks.
        if (!this.bcc$cubic || self.isClientSide() || !self.hasChunkAt(pos)) {
            return;
        }
        CubicColumnState state = ((ICubicColumn) self.getChunkAt(pos)).bcc$state();
        // Columns without cube state have no cube to mark.
        if (state != null) {
            // Block y 37 becomes section Y 2 (37 >> 4), which indexOfSectionY turns into that
            // column's cube index.
            state.markDirty(state.indexOfSectionY(SectionPos.blockToSectionCoord(pos.getY())));
        }
    }
}
