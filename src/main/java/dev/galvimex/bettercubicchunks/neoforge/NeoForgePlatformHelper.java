/*
 * Answers the platform questions for NeoForge from FML's loading-time state, so they work before
 * the mod list is built. A mod counts as loaded when a mod file with its id is in the loading
 * list. Development means not production, and client means the physical distribution. Block-entity
 * unloads go to the block entity's own chunk-unload callback.
 */
package dev.galvimex.bettercubicchunks.neoforge;

import dev.galvimex.bettercubicchunks.platform.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;

public final class NeoForgePlatformHelper implements IPlatformHelper {

    /** The loading mod list: there before ModList, so mixin plugins can ask it too. */
    private final LoadingModList mods = FMLLoader.getLoadingModList();

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        // A null from the lookup means no loading mod file carries this id.
        return mods.getModFileById(modId) != null;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.dist.isClient();
    }

    @Override
    public void onBlockEntityUnloaded(BlockEntity blockEntity) {
        blockEntity.onChunkUnloaded();
    }
}
