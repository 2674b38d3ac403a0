// Stand-in for Minecraft's client Main, not the real one: a client in the server's process that joins as one player, moves payloads both ways through their codecs and ticks with the server (its level's time, the player, light, the loader's tick event), rendering a frame after each tick (with Distant Horizons present, DH's render call too); with JourneyMap or Xaero's World Map present, its `client` command says what they map around the player.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftClientWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.api.internal.ClientApi;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import journeymap.client.model.MapType;
import journeymap.client.task.multi.MapPlayerTask;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qouteall.imm_ptl.core.ClientWorldLoader;
import xaero.map.MapWriter;
import xaero.map.world.MapDimension;

/**
 * Unlike Minecraft's client Main, which parses launch arguments and runs the game's own loop, this
 * class has no main method. Its entry point is join, which is called with a server that is already
 * built, and from then on all client work happens from that server's tick.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private final IntegratedServer server;
    private final boolean fabric;
    private final boolean dh;
    private final List<PayloadRegistrar.Registration> registrations = new ArrayList<>();
    private final Map<String, int[]> toClient = new TreeMap<>();
    private final Map<String, int[]> toServer = new TreeMap<>();
    private final Connection serverEnd = new Connection(null);
    private final Connection clientEnd = new Connection(null);
    private ServerPlayer player;
    private ClientPacketListener connection;
    private boolean joined;
    private String left;

    private Main(IntegratedServer server, boolean fabric) {
        this.server = server;
        this.fabric = fabric;
        this.dh = server.modLoaded("distanthorizons");
    }

    /** Makes {@code server} the single-player server and joins it on its next tick; {@code payloads} holds NeoForge's payload registrations (null on Fabric). */
    public static void join(IntegratedServer server, String loader, RegisterPayloadHandlersEvent payloads) {
        Minecraft.getInstance().singleplayerServer = server;
        Main client = new Main(server, loader.equals("fabric"));
        if (payloads != null) payloads.getRegistrars().forEach(registrar -> client.registrations.addAll(registrar.getRegistrations()));
        // The client therefore ticks on the server thread, once per server tick, and only once the
        // server reports it is running. Minecraft's client instead runs its own thread and loop,
        // apart from the integrated server.
        server.addTickable(client::tick);
        if (client.fabric) {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> client.register(dispatcher));
        } else {
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> client.register(event.getDispatcher()));
        }
    }

    private void join() {
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        player = new ServerPlayer(level);
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.connection = new ServerGamePacketListenerImpl(server, serverEnd);
        player.connection.player = player;
        server.setSingleplayerProfile(player.getGameProfile());
        // The player is put straight into the player list and the level, without the login and
        // configuration phases Minecraft goes through before a player joins.
        server.getPlayerList().getPlayers().add(player);
        level.addNewPlayer(player);

        Set<CustomPacketPayload.Type<?>> channels = fabric ? PayloadTypeRegistry.playC2S().codecs.keySet()
                : registrations.stream().filter(r -> !r.toClient()).map(PayloadRegistrar.Registration::type).collect(Collectors.toSet());
        connection = new ClientPacketListener(clientEnd, channels);
        ClientLevel clientLevel = new ClientLevel(level.dimension(), level.dimensionTypeRegistration(), server.registryAccess());
        connection.handleLogin(clientLevel);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = clientLevel;
        // Sodium makes its world renderer with the level renderer; Immersive Portals sets up its client worlds.
        if (server.modLoaded("sodium") && SodiumWorldRenderer.instanceNullable() == null) new SodiumWorldRenderer();
        if (server.modLoaded("immersive_portals")) {
            ClientWorldLoader.clientWorldMap.put(clientLevel.dimension(), clientLevel);
            ClientWorldLoader.isInitialized = true;
        }
        minecraft.levelRenderer.setLevel(clientLevel);
        minecraft.player = new LocalPlayer(clientLevel, connection);
        minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
        minecraft.setCameraEntity(minecraft.player);
        if (fabric) ClientPlayNetworking.sender = payload -> connection.send(new ServerboundCustomPayloadPacket(payload));
        if (dh) ClientApi.INSTANCE.clientLevelLoadEvent(fabric ? ClientLevelWrapper.getWrapper(clientLevel, false)
                : ClientLevelWrapper_neoforge.getWrapper(clientLevel, false));
        LOGGER.info("{} joined {} at {}", player.getScoreboardName(), level.dimension().location(), player.blockPosition().toShortString());
        if (fabric) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {
            }, server);
        } else {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
    }

    /** One client tick: packets from the server, the player, light, the loader's end-of-tick event, then packets to the server. */
    private void tick() {
        if (!joined) {
            if (!server.isRunning()) return;
            joined = true;
            join();
        }
        if (left != null) return;
        player = player.connection.player;
        List<Packet<?>> packets = new ArrayList<>(player.connection.sent);
        player.connection.sent.clear();
        // Of the packets the server queued, only custom payloads and the chunk-forget, position
        // and abilities packets reach the client here; the rest are cleared unread, whereas
        // Minecraft's client handles every packet it receives.
        for (Packet<?> packet : packets) {
            if (packet instanceof ClientboundCustomPayloadPacket custom) receive(custom.payload(), true);
            else if (packet instanceof ClientboundForgetLevelChunkPacket forget) connection.handleForgetLevelChunk(forget);
            else if (packet instanceof ClientboundPlayerPositionPacket position) connection.handleMovePlayer(position);
            else if (packet instanceof ClientboundPlayerAbilitiesPacket abilities) connection.handlePlayerAbilities(abilities);
            if (!clientEnd.isConnected()) break;
        }
        Connection closed = !clientEnd.isConnected() ? clientEnd : !serverEnd.isConnected() ? serverEnd : null;
        if (closed != null) {
            leave(closed.getDisconnectedReason());
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameRenderer.pick(1.0F);
        minecraft.level.tick(() -> true);
        minecraft.player.tick();
        minecraft.level.animateTick(minecraft.player.getBlockX(), minecraft.player.getBlockY(), minecraft.player.getBlockZ());
        minecraft.level.pollLightUpdates();
        if (fabric) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        else NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame(minecraft);
        packets = new ArrayList<>(connection.sent);
        connection.sent.clear();
        // Only custom payloads go back to the server; any other packet the client queued is
        // cleared without being handled.
        for (Packet<?> packet : packets) {
            if (packet instanceof ServerboundCustomPayloadPacket custom) receive(custom.payload(), false);
        }
    }

    /** One frame, after the tick: the camera goes to the camera entity's eyes and the level is rendered from there. */
    private void frame(Minecraft minecraft) {
        // One frame is rendered per tick, at partial tick 1; Minecraft renders frames as often as
        // it can between ticks and interpolates them with the partial tick.
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setPosition(minecraft.getCameraEntity().getEyePosition(1.0F));
        minecraft.levelRenderer.renderLevel(camera);
        // Distant Horizons renders its LODs within the level's frame.
        if (dh) {
            IClientLevelWrapper shown = MinecraftClientWrapper.INSTANCE.getWrappedClientLevel();
            ClientApi.INSTANCE.renderLods(fabric ? ClientLevelWrapper.getWrapperIfDifferent(shown, minecraft.level)
                    : ClientLevelWrapper_neoforge.getWrapperIfDifferent(shown, minecraft.level), minecraft.player.getBlockX(), minecraft.player.getBlockZ());
        }
        ScreenEffectRenderer.renderScreenEffect(minecraft, new PoseStack());
    }

    private void leave(Component reason) {
        left = reason.getString();
        LOGGER.info("Disconnected: {}", left);
        Minecraft minecraft = Minecraft.getInstance();
        if (fabric) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
        else NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.level = null;
        minecraft.levelRenderer.setLevel(null);
        minecraft.player = null;
        server.getPlayerList().getPlayers().remove(player);
        player.serverLevel().removePlayerImmediately(player);
    }

    /** Encodes the payload with the codec registered for its type and direction, decodes it again and hands the copy to the receiver. */
    @SuppressWarnings("unchecked")
    private void receive(CustomPacketPayload payload, boolean clientbound) {
        // Payloads never cross a network here. Each one goes through a buffer in memory, and its
        // handler runs at once within the current tick. Minecraft instead sends the bytes over the
        // connection to the other side.
        CustomPacketPayload.Type<?> type = payload.type();
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = null;
        Object handler = null;
        if (fabric) {
            codec = (clientbound ? PayloadTypeRegistry.playS2C() : PayloadTypeRegistry.playC2S()).codecs.get(type);
            handler = (clientbound ? ClientPlayNetworking.RECEIVERS : ServerPlayNetworking.RECEIVERS).get(type);
        } else {
            for (PayloadRegistrar.Registration registration : registrations) {
                if (registration.toClient() == clientbound && registration.type().equals(type)) {
                    codec = registration.codec();
                    handler = registration.handler();
                }
            }
        }
        if (codec == null || handler == null) {
            LOGGER.warn("No {} codec and receiver for {}, dropped", clientbound ? "clientbound" : "serverbound", type.id());
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> wire = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codec;
        wire.encode(buffer, payload);
        int size = buffer.readableBytes();
        CustomPacketPayload copy = wire.decode(buffer);
        if (buffer.readableBytes() > 0) LOGGER.warn("{} left {} of {} bytes unread", type.id(), buffer.readableBytes(), size);
        buffer.release();
        int[] tally = (clientbound ? toClient : toServer).computeIfAbsent(type.id().toString(), id -> new int[2]);
        tally[0]++;
        tally[1] += size;
        if (!clientbound) LOGGER.info("Sent {} to the server ({} bytes)", type.id(), size);
        if (fabric && clientbound) {
            ((ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) handler).receive(copy, new ClientPlayNetworking.Context() {
            });
        } else if (fabric) {
            ((ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) handler).receive(copy, () -> player);
        } else {
            ((IPayloadHandler<CustomPacketPayload>) handler).handle(copy, () -> clientbound ? Minecraft.getInstance().player : player);
        }
    }

    /** Opens Video Settings and prints its options; with an option's number, first drags its slider to the given percent of its track. */
    private static int video(CommandSourceStack source, int option, int percent) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new VideoSettingsScreen(null, minecraft, minecraft.options));
        List<? extends GuiEventListener> widgets = minecraft.screen.children();
        if (option > widgets.size() || option > 0 && !(widgets.get(option - 1) instanceof AbstractSliderButton)) {
            source.sendFailure(Component.literal("No slider " + option));
            return 0;
        }
        if (option > 0) ((AbstractSliderButton) widgets.get(option - 1)).setValue(percent / 100.0);
        source.sendSuccess(() -> Component.literal(minecraft.screen.getTitle().getString()), false);
        for (int i = 0; i < widgets.size(); i++) {
            String line = (i + 1) + ". " + ((AbstractWidget) widgets.get(i)).getMessage().getString();
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("video").executes(context -> video(context.getSource(), 0, 0))
                .then(Commands.argument("option", IntegerArgumentType.integer(1, 99)).then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                        .executes(context -> video(context.getSource(), IntegerArgumentType.getInteger(context, "option"),
                                IntegerArgumentType.getInteger(context, "percent"))))));
        dispatcher.register(Commands.literal("debug").then(Commands.literal("borders").executes(context -> {
            boolean on = Minecraft.getInstance().debugRenderer.switchRenderChunkborder();
            context.getSource().sendSuccess(() -> Component.literal("Chunk borders: " + (on ? "shown" : "hidden")), false);
            return 1;
        })));
        dispatcher.register(Commands.literal("client").executes(context -> {
            try {
                for (String line : facts()) context.getSource().sendSuccess(() -> Component.literal(line), false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return 1;
        }));
    }

    /** Plain facts about the client, read from the mod's client and server state by name (the stand-ins are built without the mod). */
    private List<String> facts() throws ReflectiveOperationException {
        List<String> lines = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (player == null || minecraft.level == null) {
            lines.add(left != null ? "Client: disconnected (" + left + ")" : "Client: not joined yet");
            return lines;
        }
        lines.add("Client: " + player.getScoreboardName() + " in " + minecraft.level.dimension().location() + " at " + where(minecraft.player)
                + " (server side at " + where(player) + ")");
        lines.add("Player: gravity frame " + call(minecraft.player, "bcc$frame") + ", motion " + where(minecraft.player.getDeltaMovement()));
        Class<?> state = Class.forName("dev.galvimex.bettercubicchunks.client.ClientCubicState", true, Main.class.getClassLoader());
        int maxVertical = state.getField("serverMaxVerticalDistance").getInt(null);
        lines.add(maxVertical < 0 ? "Handshake: not received" : "Handshake: received, server vertical distance up to " + maxVertical
                + " cubes, cube worlds " + ((Map<?, ?>) state.getField("cubeWorlds").get(null)).keySet());
        int columns = 0;
        int full = 0;
        Method status = null;
        ChunkPos center = minecraft.player.chunkPosition();
        for (int x = center.x - 32; x <= center.x + 32; x++) {
            for (int z = center.z - 32; z <= center.z + 32; z++) {
                LevelChunk chunk = minecraft.level.getChunkSource().getChunk(x, z, false);
                if (chunk == null) continue;
                columns++;
                Object column = call(chunk, "bcc$state");
                if (column == null) continue;
                if (status == null) status = column.getClass().getMethod("status", int.class);
                int count = (int) call(column, "sectionCount");
                for (int i = 0; i < count; i++) if (status.invoke(column, i).toString().equals("FULL")) full++;
            }
        }
        lines.add("Client level: " + minecraft.level.getChunkSource().getLoadedChunksCount() + " columns (" + columns + " within 32 of the player), "
                + full + " full cubes");
        Field viewArea = LevelRenderer.class.getDeclaredField("viewArea");
        viewArea.setAccessible(true);
        Object area = viewArea.get(minecraft.levelRenderer);
        if (area != null) {
            lines.add("View area: " + area.getClass().getSimpleName() + ", sections from " + call(area, "bcc$windowMinSectionY") + ", "
                    + call(area, "bcc$windowSize") + " high (" + (call(area, "bcc$isCubic").equals(true) ? "vertical window" : "whole height") + ")");
        }
        float[] fog = FogRenderer.lastColor();
        lines.add(String.format(Locale.ROOT, "Last frame: fog %.3f %.3f %.3f, clouds at %.1f, chunk border vertices %d, view blocked by %s", fog[0], fog[1], fog[2],
                minecraft.levelRenderer.lastCloudHeight, minecraft.debugRenderer.lastChunkBorderVertices, ScreenEffectRenderer.lastViewBlockingState == null ? "nothing"
                        : ScreenEffectRenderer.lastViewBlockingState.getBlock().getName().getString()));
        lines.add("Payloads to the client: " + tallies(toClient));
        lines.add("Payloads to the server: " + tallies(toServer));
        Object cubic = call(player.serverLevel(), "bcc$cubic");
        Object sender = cubic == null ? null : call(cubic, "sender", player);
        lines.add("Server: the player's vertical view distance " + call(player, "bcc$verticalViewDistance")
                + (sender == null ? "" : ", its cube sender's " + call(sender, "effectiveVerticalDistance", cubic)));
        // The map mods present map the loaded columns within 2 of the player.
        boolean journeyMap = server.modLoaded("journeymap");
        boolean xaero = server.modLoaded("xaeroworldmap");
        int near = 0, day = 0, caves = 0, written = 0;
        for (int x = center.x - 2; x <= center.x + 2 && (journeyMap || xaero); x++) {
            for (int z = center.z - 2; z <= center.z + 2; z++) {
                ChunkPos at = new ChunkPos(x, z);
                if (minecraft.level.getChunkSource().getChunk(x, z, false) == null) continue;
                near++;
                if (journeyMap && new MapPlayerTask(MapType.DAY, center, 2).shouldRenderChunk(at)) day++;
                if (journeyMap && new MapPlayerTask(MapType.UNDERGROUND, center, 2).shouldRenderChunk(at)) caves++;
                if (xaero && new MapWriter().writeChunk(minecraft.level, x, z, Integer.MAX_VALUE, new BlockState[256], new int[256])) written++;
            }
        }
        if (journeyMap) lines.add("JourneyMap: the day map paints " + day + ", the cave map " + caves + " of the " + near + " loaded columns within 2 of the player");
        if (xaero) lines.add("Xaero's World Map: " + minecraft.level.dimension().location()
                + (new MapDimension(minecraft.level.dimension()).isUsingWorldSave() ? " is" : " is not") + " read from the world save; the writer maps "
                + written + " of the " + near + " loaded columns within 2 of the player");
        return lines;
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static String where(Entity entity) {
        return where(entity.position());
    }

    private static String where(Vec3 vector) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", vector.x, vector.y, vector.z);
    }

    private static String tallies(Map<String, int[]> tallies) {
        if (tallies.isEmpty()) return "none";
        return tallies.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()[0] + " (" + e.getValue()[1] + " bytes)")
                .collect(Collectors.joining(", "));
    }
}
