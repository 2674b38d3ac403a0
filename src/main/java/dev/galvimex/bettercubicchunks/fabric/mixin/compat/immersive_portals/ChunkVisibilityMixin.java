package dev.galvimex.bettercubicchunks.fabric.mixin.compat.immersive_portals;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.bettercubicchunks.fabric.compat.portals.ImmPtlLoaderCapture;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ChunkVisibility;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Captures the player's loader rings and the heights they are placed at
 * (see {@link ImmPtlLoaderCapture}).
 */
@Mixin(value = ChunkVisibility.class, remap = false)
public abstract class ChunkVisibilityMixin {
    /**
     * Wraps the whole pass, so every loader given to func is also captured, in the same order.
     */
    @WrapMethod(method = "foreachBaseChunkLoaders")
    private static void bcc$captureLoaders(ServerPlayer player, Consumer<ChunkLoader> func, Operation<Void> original) {
        ImmPtlLoaderCapture.begin(player);
        try {
            original.call(player, (Consumer<ChunkLoader>) loader -> {
                // Captured before func runs, so a loader whose handler throws is still listed.
                ImmPtlLoaderCapture.add(player, loader);
                func.accept(loader);
            });
        } finally {
            // Runs even if the pass throws: BUILDING is cleared and whatever was captured so far
            // is still published.
            ImmPtlLoaderCapture.end(player);
        }
    }

    // Widens the player's own ring by one chunk in cubic worlds; non-cubic worlds are left untouched.
    @Inject(method = "playerDirectLoader", at = @At("RETURN"), cancellable = true)
    private static void bcc$oneRingForSodium(ServerPlayer player, CallbackInfoReturnable<ChunkLoader> cir) {
        if (((ICubicServerLevel) player.serverLevel()).bcc$cubic() == null) return;

        ChunkLoader loader = cir.getReturnValue();
        // Dimension and centre are kept and only the radius grows, e.g. 8 becomes 9.
        cir.setReturnValue(new ChunkLoader(loader.dimension(), loader.x(), loader.z(), loader.radius() + 1));
    }

    // Height of a direct portal ring: the transformed player position for a global portal,
    // otherwise the portal's destination.
    @Inject(method = "getGeneralDirectPortalLoader", at = @At("RETURN"))
    private static void bcc$directLoaderHeight(ServerPlayer player, Portal portal, CallbackInfoReturnable<ChunkLoader> cir) {
        // Injected at RETURN so the height is keyed on the loader actually returned, which add
        // later looks up.
        Vec3 destination = portal.getIsGlobal()
            ? portal.transformPoint(player.position())
            : portal.getDestPos();
        ImmPtlLoaderCapture.recordHeight(cir.getReturnValue(), destination.y);
    }

    // Height of an indirect portal ring: the transformed position for a global portal,
    // otherwise the portal's destination.
    @Inject(method = "getGeneralPortalIndirectLoader", at = @At("RETURN"))
    private static void bcc$indirectLoaderHeight(ServerPlayer player, Vec3 transformedPos, Portal portal, CallbackInfoReturnable<ChunkLoader> cir) {
        // Same keying as the direct case; only the height of the chosen position is stored.
        Vec3 destination = portal.getIsGlobal() ? transformedPos : portal.getDestPos();
        ImmPtlLoaderCapture.recordHeight(cir.getReturnValue(), destination.y);
    }
}
