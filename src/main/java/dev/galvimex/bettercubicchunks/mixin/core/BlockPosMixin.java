package dev.galvimex.bettercubicchunks.mixin.core;

import dev.galvimex.bettercubicchunks.core.ActivePacking;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces BlockPos's packing widths, masks and offsets with the active packing once its static
 * initializer has run, and routes packing and unpacking through it.
 */
@Mixin(BlockPos.class)
public abstract class BlockPosMixin {
    @Shadow @Final @Mutable private static int PACKED_X_LENGTH;
    @Shadow @Final @Mutable private static int PACKED_Z_LENGTH;
    @Shadow @Final @Mutable public static int PACKED_Y_LENGTH;
    @Shadow @Final @Mutable private static long PACKED_X_MASK;
    @Shadow @Final @Mutable private static long PACKED_Y_MASK;
    @Shadow @Final @Mutable private static long PACKED_Z_MASK;
    @Shadow @Final @Mutable private static int Z_OFFSET;
    @Shadow @Final @Mutable private static int X_OFFSET;

    /**
     * TAIL runs after vanilla assigns its own values, so these assignments win.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void bcc$repack(CallbackInfo ci) {
        // These fields must match what ActivePacking's pack and unpack use, so code reading them
        // directly agrees with the overwritten methods.
        PACKED_X_LENGTH = ActivePacking.X_BITS;
        PACKED_Z_LENGTH = ActivePacking.Z_BITS;
        PACKED_Y_LENGTH = ActivePacking.Y_BITS;
        PACKED_X_MASK = ActivePacking.X_MASK;
        PACKED_Y_MASK = ActivePacking.Y_MASK;
        PACKED_Z_MASK = ActivePacking.Z_MASK;
        Z_OFFSET = ActivePacking.Z_OFFSET;
        X_OFFSET = ActivePacking.X_OFFSET;
    }

    /**
     * @reason The packing layout comes from the active packing.
     */
    @Overwrite
    public static long asLong(int x, int y, int z) {
        // asLong and the three getters form one matched set, and changing one alone breaks round
        // trips.
        return ActivePacking.pack(x, y, z);
    }

    /**
     * @reason The packing layout comes from the active packing.
     */
    @Overwrite
    public static int getX(long packed) {
        return ActivePacking.unpackX(packed);
    }

    /**
     * @reason The packing layout comes from the active packing.
     */
    @Overwrite
    public static int getY(long packed) {
        return ActivePacking.unpackY(packed);
    }

    /**
     * @reason The packing layout comes from the active packing.
     */
    @Overwrite
    public static int getZ(long packed) {
        return ActivePacking.unpackZ(packed);
    }
}
