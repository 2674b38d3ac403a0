// Stand-in for Minecraft's BulkSectionAccess, not the real one: looks up and keeps the sections that block positions fall in.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;

public class BulkSectionAccess {
    private final LevelAccessor level;
    private final Long2ObjectMap<LevelChunkSection> acquiredSections = new Long2ObjectOpenHashMap<>();

    public BulkSectionAccess(LevelAccessor level) {
        this.level = level;
    }

    public LevelChunkSection getSection(BlockPos pos) {
        int index = level.getSectionIndex(pos.getY());
        if (index < 0 || index >= level.getSectionsCount()) return null;
        long key = SectionPos.asLong(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getY()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        // Unlike Minecraft, which locks each cached section until close, this stub takes no lock
        // and has no close.
        return acquiredSections.computeIfAbsent(key, k -> level.getChunk(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())).getSection(index));
    }
}
