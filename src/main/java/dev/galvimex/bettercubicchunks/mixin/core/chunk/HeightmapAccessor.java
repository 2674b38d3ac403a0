package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** {@code private Heightmap.setHeight} exposed for priming and updating sparse columns. */
@Mixin(Heightmap.class)
public interface HeightmapAccessor {

    /**
     * Mixin supplies the body, so calls reach the private vanilla setHeight directly.
     */
    @Invoker("setHeight")
    void bcc$setHeight(int x, int z, int height);
}
