package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Drops {@link BiomeFilter} candidates that a cube generation region does
 * not own. Candidates the region re-anchors are filtered again at their
 * anchored position; outside cube generation the vanilla check runs
 * unchanged.
 */
@Mixin(BiomeFilter.class)
public abstract class BiomeFilterMixin {

    /**
     * A null anchor drops the candidate. A different anchor object re-runs the whole check there.
     * A candidate kept at its own origin must be owned by the window before the vanilla biome
     * check runs.
     */
    @WrapMethod(method = "shouldPlace")
    private boolean bcc$skipForeignCandidates(PlacementContext context, RandomSource random,
                                              BlockPos origin, Operation<Boolean> original) {
        if (context.getLevel() instanceof dev.galvimex.bettercubicchunks.server.gen.CubeGenRegion window) {
            // A re-anchored candidate is filtered again at its anchored
            // position.
            net.minecraft.core.BlockPos anchor = window.anchorUnplaced(origin);
            if (anchor == null) {
                return false;
            }
            // This is an identity comparison, so only a different BlockPos object counts as
            // re-anchored.
            if (anchor != origin) {
                // Calling the shadow goes through this wrapper again, so the anchored position is
                // itself anchored and ownership-checked.
                return shouldPlace(context, random, anchor);
            }

            if (!window.ownsPosition(origin)) {
                return false;
            }
        }

        return original.call(context, random, origin);
    }

    @Shadow
    protected abstract boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);
}
