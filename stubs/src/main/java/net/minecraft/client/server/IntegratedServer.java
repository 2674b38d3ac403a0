// Stand-in for Minecraft's IntegratedServer, not the real one: the server inside a single-player client.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess) {
        super(registryAccess, false);
    }
}
