// Stand-in for Distant Horizons' IDhApiWorldGenerator, not the real one: a world generator override.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface IDhApiWorldGenerator {
    byte getSmallestDataDetailLevel();

    byte getLargestDataDetailLevel();

    EDhApiWorldGeneratorReturnType getReturnType();

    boolean runApiValidation();

    void preGeneratorTaskStart();

    void close();

    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ, byte detailLevel,
                                        IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode,
                                        ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer);
}
