/*
 * Reads the top-section map and the current lowest Y of the sky light storage's nested data map
 * class, which is targeted by its binary name.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.lighting.SkyLightSectionStorage$SkyDataLayerStorageMap")
public interface SkyDataLayerStorageMapAccessor {

    @Accessor("topSections")
    Long2IntOpenHashMap bcc$topSections();

    @Accessor("currentLowestY")
    int bcc$currentLowestY();
}
