// Stand-in for Minecraft's MinecraftServer, not the real one: holds its levels, players and registries; runs submitted work at once. A started one (dedicated or integrated) reads server.properties and the enabled packs' data, makes its levels, ticks 20 times a second (levels, player connections, tickables) and reads a console (with `stop`, `setblock <x> <y> <z> <block>` and `kill`, which respawns the players through the player list); with Distant Horizons present, DH's server events (start, levels, players joining, ticks) and a `dh` command; with TerraBlender present, its biome setup of each dimension; with Immersive Portals present, its chunk-loading pass each tick.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.api.internal.ServerApi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qouteall.imm_ptl.core.chunk_loading.PlayerChunkLoading;
import terrablender.util.LevelUtils;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private final RegistryAccess registryAccess;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private GameProfile singleplayerProfile;
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldOptions worldOptions;
    private final Commands commands = new Commands();
    private final Thread serverThread = Thread.currentThread();
    /**
     * The tick loop never increases this, so getTickCount stays 0, while the real server counts
     * each tick.
     */
    private int tickCount;
    protected final List<Runnable> tickables = new ArrayList<>();
    private final String loader;
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private volatile boolean inputEnded;
    private volatile boolean running = true;

    public MinecraftServer(RegistryAccess registryAccess, boolean dedicated) {
        this(registryAccess, dedicated, null);
    }

    public MinecraftServer(RegistryAccess registryAccess, boolean dedicated, LevelStorageSource.LevelStorageAccess storageSource) {
        this(null, registryAccess, storageSource, 0L, dedicated);
    }

    /** A server that {@link #run()} starts: {@code loader} names whose events it fires. */
    protected MinecraftServer(String loader, RegistryAccess registryAccess, LevelStorageSource.LevelStorageAccess storageSource, long seed, boolean dedicated) {
        this.loader = loader;
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
        this.storageSource = storageSource;
        this.worldOptions = new WorldOptions(seed, true, false);
    }

    /** Reads server.properties and the data of the enabled packs; {@code loader} names whose events to fire (NeoForge: on modBus and NeoForge.EVENT_BUS); a client start gets the integrated server. */
    public static MinecraftServer create(Path gameDir, String loader, IEventBus modBus, boolean client) throws IOException {
        LOGGER.info("Starting minecraft server version 1.21.1 (stand-in)");
        Properties properties = properties(gameDir.resolve("server.properties"));
        List<Path> packs = new ArrayList<>(List.of(packRoot("host/vanilla")));
        if (loader.equals("fabric")) {
            for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.BUILTIN_PACKS) {
                // Adds only always-enabled built-in packs; Fabric also enables default-enabled
                // packs unless the user turns them off.
                if (pack.activationType() == ResourcePackActivationType.ALWAYS_ENABLED) packs.add(packRoot("resourcepacks/" + pack.id().getPath()));
            }
        } else {
            for (AddPackFindersEvent.PackFinder pack : modBus.post(new AddPackFindersEvent()).getPackFinders()) {
                if (pack.packType() == PackType.SERVER_DATA && pack.alwaysActive()) packs.add(packRoot(pack.packLocation().getPath()));
            }
        }
        LOGGER.info("Data packs: {}", packs.stream().map(MinecraftServer::name).toList());
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        // Reads no biome JSON, so each id gets a bare Biome, while the real server decodes each
        // biome from its file.
        for (ResourceLocation id : files(packs, "worldgen/biome").keySet()) biomes.register(ResourceKey.create(Registries.BIOME, id), new Biome());
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        for (Map.Entry<ResourceLocation, List<Path>> file : files(packs, "dimension_type").entrySet()) {
            JsonObject json = json(file.getValue());
            types.register(ResourceKey.create(Registries.DIMENSION_TYPE, file.getKey()), new DimensionType(json.get("min_y").getAsInt(), json.get("height").getAsInt()));
        }
        Map<ResourceKey<DimensionType>, List<TagKey<DimensionType>>> tags = new HashMap<>();
        for (Map.Entry<ResourceLocation, List<Path>> tag : files(packs, "tags/dimension_type").entrySet()) {
            for (Path file : tag.getValue()) {
                for (JsonElement value : json(List.of(file)).getAsJsonArray("values")) {
                    // Skips tag references (#...) and object entries, while the real tag loader
                    // adds the referenced tag's members and the optional entries.
                    if (!value.isJsonPrimitive() || value.getAsString().startsWith("#")) continue;
                    tags.computeIfAbsent(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.tryParse(value.getAsString())),
                            key -> new ArrayList<>()).add(TagKey.create(Registries.DIMENSION_TYPE, tag.getKey()));
                }
            }
        }
        tags.forEach((key, keys) -> types.getHolder(key).ifPresent(holder -> holder.bindTags(keys)));

        String levelType = properties.getProperty("level-type");
        Map<ResourceLocation, List<Path>> presets = files(packs, "worldgen/world_preset");
        List<Path> preset = presets.get(ResourceLocation.tryParse(levelType));
        if (preset == null) throw new IllegalStateException("Unknown level-type " + levelType + "; the packs have " + presets.keySet());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types)));
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        for (Map.Entry<String, JsonElement> dimension : json(preset).getAsJsonObject("dimensions").entrySet()) {
            JsonObject stem = dimension.getValue().getAsJsonObject();
            stems.register(ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.tryParse(dimension.getKey())), new LevelStem(
                    types.getHolderOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.tryParse(stem.get("type").getAsString()))),
                    ChunkGenerator.CODEC.parse(ops, stem.get("generator")).getOrThrow()));
        }
        if (loader.equals("fabric")) {
            ResourceManager resources = resources(packs);
            for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.SERVER_DATA).listeners) {
                listener.onResourceManagerReload(resources);
            }
        } else {
            ResourceManager resources = resources(packs);
            for (PreparableReloadListener listener : NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners()) {
                // Reloads only simple listeners, while the real server runs every
                // PreparableReloadListener through its prepare and apply steps.
                if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(resources);
            }
        }
        String seed = properties.getProperty("level-seed").strip();
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types, stems));
        LevelStorageSource.LevelStorageAccess storage = new LevelStorageSource.LevelStorageAccess(gameDir.resolve(properties.getProperty("level-name")));
        // Hashes a number over 18 digits that fits a long, such as 1000000000000000000, while the
        // real server parses it as the seed.
        long worldSeed = seed.matches("-?\\d{1,18}") ? Long.parseLong(seed) : seed.hashCode();
        return client ? new IntegratedServer(loader, registries, storage, worldSeed) : new DedicatedServer(loader, registries, storage, worldSeed);
    }

    /** Makes the levels, then ticks them 20 times a second and runs console lines between ticks until stop or end of input. */
    public void run() {
        long started = System.nanoTime();
        if (modLoaded("terrablender")) {
            for (Map.Entry<ResourceKey<LevelStem>, LevelStem> stem : registryAccess.<LevelStem>registryOrThrow(Registries.LEVEL_STEM).entrySet()) {
                LevelUtils.initializeBiomes(registryAccess, stem.getValue().type(), stem.getKey(), stem.getValue().generator(), worldOptions.seed());
            }
        }
        createLevels(new ChunkProgressListener() {
        });
        boolean dh = modLoaded("distanthorizons");
        if (dh) {
            boolean fabric = loader.equals("fabric");
            ServerApi.INSTANCE.serverLoadEvent(this, fabric ? ServerLevelWrapper::getWrapper : ServerLevelWrapper_neoforge::getWrapper);
            for (ServerLevel level : getAllLevels()) {
                ServerApi.INSTANCE.serverLevelLoadEvent(fabric ? ServerLevelWrapper.getWrapper(level) : ServerLevelWrapper_neoforge.getWrapper(level));
            }
            // DH's own listener of the loader's join event
            if (fabric) {
                ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                        ServerApi.INSTANCE.serverPlayerJoinEvent(ServerPlayerWrapper.getWrapper(handler.player)));
            } else {
                NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) ->
                        ServerApi.INSTANCE.serverPlayerJoinEvent(ServerPlayerWrapper_neoforge.getWrapper((ServerPlayer) event.getEntity())));
            }
            commands.getDispatcher().register(Commands.literal("dh").executes(context -> {
                ServerApi.INSTANCE.facts().forEach(line -> context.getSource().sendSuccess(() -> Component.literal(line), false));
                return 1;
            }));
        }
        boolean portals = modLoaded("immersive_portals");
        if (loader.equals("fabric")) {
            CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() {
            }, dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        } else {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        }
        commands.getDispatcher().register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            halt(false);
            return 1;
        }));
        commands.getDispatcher().register(Commands.literal("setblock").requires(source -> source.hasPermission(2)).then(Commands.argument("x", IntegerArgumentType.integer())
                .then(Commands.argument("y", IntegerArgumentType.integer()).then(Commands.argument("z", IntegerArgumentType.integer())
                        .then(Commands.argument("block", (ArgumentType<BlockState>) MinecraftServer::block).executes(context -> {
                            BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                                    IntegerArgumentType.getInteger(context, "z"));
                            ServerLevel level = context.getSource().getLevel();
                            if (!level.hasChunkAt(pos)) throw new CommandSyntaxException("That position is not loaded");
                            if (!level.setBlock(pos, context.getArgument("block", BlockState.class), 2)) throw new CommandSyntaxException("Could not set the block");
                            context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                            return 1;
                        }))))));
        commands.getDispatcher().register(Commands.literal("kill").requires(source -> source.hasPermission(2)).executes(context -> {
            // Respawns every player here; with no argument the real kill targets the command's own
            // entity, so it fails from the console.
            if (playerList.getPlayers().isEmpty()) throw new CommandSyntaxException("No entity was found");
            for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
                playerList.respawn(player, false);
                context.getSource().sendSuccess(() -> Component.literal("Killed " + player.getScoreboardName()), true);
            }
            return 1;
        }));
        CommandSourceStack source = new CommandSourceStack(getAllLevels().iterator().next(), Vec3.ZERO, 4,
                message -> System.out.println(message.getString())) {
            @Override
            public void sendFailure(Component message) {
                System.out.println("Failed: " + message.getString());
            }
        };
        LOGGER.info("Done ({}s)! Type \"stop\" to stop the server", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - started) / 1e9));
        Thread reader = new Thread(this::readConsole, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        try {
            long next = System.nanoTime();
            while (running) {
                boolean ended = inputEnded;
                for (String line; running && (line = console.poll()) != null; ) execute(line.strip(), source);
                if (ended && running) {
                    LOGGER.info("End of console input, stopping");
                    running = false;
                }
                if (!running) break;
                // Always uses 50 ms per tick and ignores the tick rate manager, while the real
                // loop takes the tick length from it.
                long deadline = next += 50_000_000L;
                for (ServerLevel level : getAllLevels()) level.tick(() -> System.nanoTime() < deadline);
                for (ServerPlayer player : List.copyOf(getPlayerList().getPlayers())) player.connection.tick();
                tickables.forEach(Runnable::run);
                if (dh) ServerApi.INSTANCE.serverTickEvent();
                if (portals) PlayerChunkLoading.tick(this);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    LockSupport.parkNanos(wait);
                } else if (wait < -2_000_000_000L) {
                    LOGGER.warn("Can't keep up! Running {}ms or {} ticks behind", -wait / 1_000_000, -wait / 50_000_000);
                    next = System.nanoTime();
                }
            }
        } finally {
            LOGGER.info("Stopping server");
            for (ServerPlayer player : getPlayerList().getPlayers()) player.connection.disconnect(Component.literal("Server closed"));
            tickables.forEach(Runnable::run);
            for (ServerLevel level : getAllLevels()) {
                LOGGER.info("Saving chunks for level '{}'", level.dimension().location());
                try {
                    level.getChunkSource().save(true);
                } finally {
                    level.close();
                }
            }
            LOGGER.info("All dimensions are saved");
        }
    }

    private static BlockState block(String word) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(word);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + word + "'");
        return block.defaultBlockState();
    }

    public boolean modLoaded(String id) {
        return loader.equals("fabric") ? FabricLoader.getInstance().isModLoaded(id) : ModList.get().isLoaded(id);
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the tick loop after the current tick; the levels are then saved. */
    public void halt(boolean waitForServer) {
        // Ignores waitForServer, while the real server joins the server thread when it is true.
        running = false;
    }

    private void execute(String line, CommandSourceStack source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.isEmpty()) return;
        try {
            commands.getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) console.add(line);
        } catch (IOException e) {
            LOGGER.error("Exception handling console input", e);
        }
        inputEnded = true;
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                properties.load(in);
            }
        }
        boolean added = properties.putIfAbsent("level-name", "world") == null;
        // The real server's default level-type is minecraft:normal, and it writes out every
        // property it knows, not only these three.
        added |= properties.putIfAbsent("level-type", "bettercubicchunks:cube_world") == null;
        added |= properties.putIfAbsent("level-seed", "0") == null;
        if (added) {
            try (Writer out = Files.newBufferedWriter(file)) {
                properties.store(out, "Minecraft server properties");
            }
        }
        return properties;
    }

    /** A pack's root folder on the class path (a folder or a path inside a jar), found by its pack.mcmeta. */
    private static Path packRoot(String folder) throws IOException {
        URL url = MinecraftServer.class.getClassLoader().getResource(folder + "/pack.mcmeta");
        if (url == null) throw new FileNotFoundException(folder + "/pack.mcmeta is not on the class path");
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // opened for an earlier pack of the same jar
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Every {@code data/<namespace>/<folder>/**.json} of the packs by id, each with its copies in pack order. */
    private static Map<ResourceLocation, List<Path>> files(List<Path> packs, String folder) throws IOException {
        Map<ResourceLocation, List<Path>> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Path pack : packs) {
            for (Path namespace : namespaces(pack)) {
                Path root = namespace.resolve(folder);
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path file : walk.filter(path -> path.toString().endsWith(".json")).toList()) {
                        String path = root.relativize(file).toString().replace('\\', '/');
                        found.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(name(namespace), path.substring(0, path.length() - 5)),
                                id -> new ArrayList<>()).add(file);
                    }
                }
            }
        }
        return found;
    }

    private static List<Path> namespaces(Path pack) {
        if (!Files.isDirectory(pack.resolve("data"))) return List.of();
        try (Stream<Path> entries = Files.list(pack.resolve("data"))) {
            return entries.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String name(Path folder) {
        String name = folder.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private static JsonObject json(List<Path> copies) throws IOException {
        try (Reader in = Files.newBufferedReader(copies.get(copies.size() - 1))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static ResourceManager resources(List<Path> packs) {
        return new ResourceManager() {
            @Override
            public Set<String> getNamespaces() {
                Set<String> names = new TreeSet<>();
                for (Path pack : packs) namespaces(pack).forEach(namespace -> names.add(name(namespace)));
                return names;
            }

            @Override
            public List<Resource> getResourceStack(ResourceLocation location) {
                List<Resource> stack = new ArrayList<>();
                for (Path pack : packs) {
                    Path file = pack.resolve("data").resolve(location.getNamespace()).resolve(location.getPath());
                    if (Files.isRegularFile(file)) stack.add(new Resource(() -> Files.newInputStream(file)));
                }
                return stack;
            }
        };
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
        // Sets the shared spawn position with angle 0 and ignores both flags, while the real
        // server searches for a spawn position and can place a bonus chest.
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

    /**
     * Compares profile ids, while the real server compares the names, ignoring case.
     */
    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public long getNextTickTime() {
        return System.nanoTime() + tickRateManager.nanosecondsPerTick();
    }

    /**
     * Returns 0, as getAverageTickTimeNanos does, while the real server reports measured tick
     * times.
     */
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
        // Drops messages sent to this source, while the real server's own source logs them.
        return new CommandSourceStack(overworld(), Vec3.ZERO, 4, message -> {
        });
    }

    public void addTickable(Runnable tickable) {
        tickables.add(tickable);
    }

    public void execute(Runnable task) {
        // Runs the task at once on the calling thread, while the real server queues a task from
        // another thread to run on the server thread.
        task.run();
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        try {
            // Runs the task at once and returns a completed future, while the real server runs it
            // on the server thread.
            return CompletableFuture.completedFuture(task.get());
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
