// Stand-in for Minecraft's DedicatedServer, not the real one: the server of a server start (its packs, levels, ticks and console are MinecraftServer's).
package net.minecraft.server.dedicated;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(String loader, RegistryAccess registries, LevelStorageSource.LevelStorageAccess storage, long seed) {
        super(loader, registries, storage, seed, true);
    }
}
