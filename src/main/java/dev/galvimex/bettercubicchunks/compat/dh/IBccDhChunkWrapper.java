package dev.galvimex.bettercubicchunks.compat.dh;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * A DH chunk wrapper that also exposes whether its column is an empty cubic column, which DH band it represents, and
 * the wrapped chunk.
 */
public interface IBccDhChunkWrapper {
    /**
     * True for an empty cubic column.
     */
    boolean bcc$isEmptyCubicColumn();

    /**
     * The DH band this chunk represents.
     */
    int bcc$band();

    /**
     * The chunk this wrapper wraps.
     */
    ChunkAccess bcc$chunk();
}
