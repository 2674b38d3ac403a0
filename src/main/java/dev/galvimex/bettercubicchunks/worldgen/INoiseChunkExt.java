/*
 * Declares setters for a vertical surface scan range and surface level cache.
 */
package dev.galvimex.bettercubicchunks.worldgen;

public interface INoiseChunkExt {
    void bcc$setSurfaceScanRange(int minY, int maxY);

    void bcc$setSurfaceLevels(SurfaceLevelCache levels);
}
