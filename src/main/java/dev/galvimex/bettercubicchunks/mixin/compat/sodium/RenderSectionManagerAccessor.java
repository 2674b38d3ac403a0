/*
 * Mixin accessor applied to Sodium's RenderSectionManager that lets mod code read its
 * sectionByPosition map; remap is off so Mixin uses the Sodium field name as written.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.sodium;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Sodium's map of render sections keyed by packed section position.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public interface RenderSectionManagerAccessor {

    /**
     * Returns the manager's own map object, not a snapshot, keyed by packed section position.
     */
    @Accessor("sectionByPosition")
    Long2ReferenceMap<RenderSection> bcc$sectionByPosition();
}
