package dev.galvimex.bettercubicchunks.server.gen;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

/**
 * A chunk that stands in for a column inside a {@link CubeGenRegion}, limited to a generation window.
 */
public interface CubeOverlay {
    CubeGenWindow window();

    ChunkPos getPos();

    Registry<Biome> biomeRegistry();

    /**
     * CubeGenRegion answers biome reads in overlay columns through this method.
     */
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    void setWindowedSectionView(boolean windowed);
}
