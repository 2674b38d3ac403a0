/*
 * Each invoker calls the LayerLightSectionStorage method of the same name. Each accessor returns
 * the field's own object, so changes made through it act on the storage directly.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the per-section state and data layer maps of a {@link LayerLightSectionStorage}.
 */
@Mixin(LayerLightSectionStorage.class)
public interface LayerLightSectionStorageAccessor {
    @Invoker("storingLightForSection")
    boolean bcc$storingLightForSection(long sectionPos);

    /**
     * Takes a packed level position, unlike the section-keyed calls around it.
     */
    @Invoker("getStoredLevel")
    int bcc$getStoredLevel(long levelPos);

    @Invoker("setStoredLevel")
    void bcc$setStoredLevel(long levelPos, int level);

    /**
     * Marked nullable, so callers must handle a missing layer.
     */
    @Invoker("getDataLayerToWrite")
    @Nullable DataLayer bcc$getDataLayerToWrite(long sectionPos);

    /**
     * Toggles the per-section light flag that lightOnInSection reads back.
     */
    @Invoker("setLightEnabled")
    void bcc$setLightEnabled(long sectionPos, boolean flag);

    @Invoker("lightOnInSection")
    boolean bcc$lightOnInSection(long sectionPos);

    @Accessor("queuedSections")
    Long2ObjectMap<DataLayer> bcc$queuedSections();

    @Accessor("updatingSectionData")
    DataLayerStorageMap<?> bcc$updatingSectionData();

    @Accessor("visibleSectionData")
    DataLayerStorageMap<?> bcc$visibleSectionData();
}
