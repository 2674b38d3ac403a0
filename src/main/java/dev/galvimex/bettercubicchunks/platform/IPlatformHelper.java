package dev.galvimex.bettercubicchunks.platform;

import java.nio.file.Path;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Queries about the running platform; every method except onBlockEntityUnloaded must be
 * implemented.
 */
public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    Path getConfigDirectory();

    boolean isClient();

    /**
     * Called when a block entity leaves the loaded world. Does nothing by default.
     */
    default void onBlockEntityUnloaded(BlockEntity blockEntity) {
    }
}
