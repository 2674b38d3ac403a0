package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import dev.galvimex.bettercubicchunks.chunk.PaletteCopies;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.Palette;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes the storage and palette of {@code PalettedContainer.Data} and hands
 * each container to {@link PaletteCopies#show} before its size is computed
 * for serialization.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.PalettedContainer$Data")
public abstract class PalettedContainerDataMixin<T> implements PaletteCopies.Contents<T> {

    /**
     * Shadowed so that PaletteCopies can read the storage and palette through the Contents
     * interface.
     */
    @Shadow @Final private BitStorage storage;
    @Shadow @Final private Palette<T> palette;

    @Override
    public BitStorage bcc$storage() { return this.storage; }

    @Override
    public Palette<T> bcc$palette() { return this.palette; }

    /** Reads the contents; never changes what is serialized. */
    @Inject(method = "getSerializedSize", at = @At("HEAD"), require = 0)
    private void bcc$show(CallbackInfoReturnable<Integer> cir) {
        // require = 0 makes this injection optional: if getSerializedSize is not found, the mixin
        // still applies and show is never called.
        PaletteCopies.show(this);
    }
}
