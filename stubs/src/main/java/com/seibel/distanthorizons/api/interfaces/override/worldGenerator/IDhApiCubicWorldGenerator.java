// Stand-in for Distant Horizons' IDhApiCubicWorldGenerator, not the real one: a world generator override for cubic LODs.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface IDhApiCubicWorldGenerator extends IDhApiWorldGenerator {
    CompletableFuture<Void> generateCubicLod(int chunkPosMinX, int chunkPosMinZ, int minBlockY, int heightInBlocks,
                                             int lodPosX, int lodPosY, int lodPosZ, byte detailLevel,
                                             IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode,
                                             ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer);
}
