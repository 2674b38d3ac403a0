package dev.galvimex.bettercubicchunks.mixin.compat.xaeroworldmap;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.map.MappedSurface;


import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Confines Xaero's World Map's vertical pixel scan to the materialized cubes of a cubic column.
 * <p>
 * The scan start becomes the top of the highest materialized section, and the scan end becomes
 * the bottom of the lowest materialized section. Surface pixels are only written for chunks whose
 * surface is known.
 */
@Pseudo
@Mixin(targets = "xaero.map.MapWriter", remap = false)
public abstract class MapWriterMixin {
    /**
     * These are loadPixel's local slot indices for the scan-top and scan-bottom int arguments. Any
     * change to that signature moves them.
     */
    private static final int TOP = 8;
    private static final int BOTTOM = 9;

    /**
     * Only the first LevelChunk local is replaced. If caveStart is anything other than
     * Integer.MAX_VALUE, the chunk passes through untouched. Otherwise, a chunk whose surface is
     * not known becomes null.
     */
    @ModifyVariable(method = "writeChunk", at = @At("STORE"), ordinal = 0, require = 0)
    private LevelChunk bcc$onlyWhereTheSurfaceIsLoaded(LevelChunk chunk,
                                                       @Local(argsOnly = true, ordinal = 2) int caveStart) {
        if (chunk == null) return null;
        if (caveStart != Integer.MAX_VALUE) return chunk;

        return MappedSurface.isKnown(chunk) ? chunk : null;
    }

    @ModifyVariable(method = "loadPixel", at = @At("HEAD"), index = TOP, argsOnly = true, require = 0)
    private int bcc$startAtTheHighestCube(int top, @Local(argsOnly = true) LevelChunk chunk) {
        // Columns without cubic state keep Xaero's scan bounds.
        if (!(((ICubicColumn) chunk).bcc$state() instanceof CubicColumnState cubic)) return top;

        // length() - 1 is the highest set bit, which is -1 for an empty set, so an empty column
        // keeps its top.
        int highest = cubic.materializedSections().length() - 1;
        if (highest < 0) return top;

        // The top block of section Y is (Y << 4) + 15. For example, section 3 gives 63 and section
        // -2 gives -17. min never raises the scan.
        return Math.min(top, (cubic.sectionYOfIndex(highest) << 4) + 15);
    }

    @ModifyVariable(method = "loadPixel", at = @At("HEAD"), index = BOTTOM, argsOnly = true, require = 0)
    private int bcc$stopAtTheLowestCube(int bottom, @Local(argsOnly = true) LevelChunk chunk,
                                         @Local(argsOnly = true, index = TOP) int top) {
        if (!(((ICubicColumn) chunk).bcc$state() instanceof CubicColumnState cubic)) return bottom;

        // nextSetBit returns -1 when no section is materialized.
        int lowest = cubic.materializedSections().nextSetBit(0);
        // With nothing materialized, bottom is lifted to top so the scan covers no levels below
        // it.
        if (lowest < 0) return Math.max(bottom, top);

        // The result is at least the original bottom and no higher than top unless bottom already
        // was. For example, section -4 gives -64.
        return Math.max(bottom, Math.min(top, cubic.sectionYOfIndex(lowest) << 4));
    }
}
