// Stand-in for Minecraft's IntegratedServer, not the real one: the server inside a single-player client (its packs, levels, ticks and console are MinecraftServer's).
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess) {
        super(registryAccess, false);
    }

    public IntegratedServer(String loader, RegistryAccess registries, LevelStorageSource.LevelStorageAccess storage, long seed) {
        super(loader, registries, storage, seed, false);
    }
}
