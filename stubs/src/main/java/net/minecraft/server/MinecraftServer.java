// Stand-in for Minecraft's MinecraftServer, not the real one: holds its levels, players and registries; runs submitted work at once.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private GameProfile singleplayerProfile;
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldOptions worldOptions = new WorldOptions(0L, true, false);
    private final Commands commands = new Commands();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    protected final List<Runnable> tickables = new ArrayList<>();

    public MinecraftServer(RegistryAccess registryAccess, boolean dedicated) {
        this(registryAccess, dedicated, null);
    }

    public MinecraftServer(RegistryAccess registryAccess, boolean dedicated, LevelStorageSource.LevelStorageAccess storageSource) {
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
        this.storageSource = storageSource;
    }

    protected void createLevels(ChunkProgressListener listener) {
        DensityFunction zero = new DensityFunctions.Spline(null);
        Optional<Registry<LevelStem>> stems = registryAccess.registry(Registries.LEVEL_STEM);
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> stem : stems.map(Registry::entrySet).orElse(Set.of())) {
            ResourceKey<Level> dimension = Registries.levelStemToLevel(stem.getKey());
            if (levels.containsKey(dimension)) continue;
            ServerLevel level = new ServerLevel(this, storageSource, dimension, stem.getValue(), new RandomState(
                    getWorldData().worldGenOptions().seed(), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero)));
            addLevel(level);
            if (dimension.equals(Level.OVERWORLD)) setInitialSpawn(level, level::setDefaultSpawnPos, false, false);
        }
    }

    private static void setInitialSpawn(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest, boolean debug) {
        levelData.setSpawn(level.getSharedSpawnPos(), 0.0F);
    }

    public WorldData getWorldData() {
        return () -> worldOptions;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        level.setServer(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public long getNextTickTime() {
        return System.nanoTime() + tickRateManager.nanosecondsPerTick();
    }

    public float getCurrentSmoothedTickTime() {
        return 0.0F;
    }

    public long getAverageTickTimeNanos() {
        return 0L;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(overworld(), Vec3.ZERO, 4, message -> {
        });
    }

    public void addTickable(Runnable tickable) {
        tickables.add(tickable);
    }

    public void execute(Runnable task) {
        task.run();
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
