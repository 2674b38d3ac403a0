// Stand-in for Minecraft's client Main, not the real one: a client in the server's process that joins as one player, moves payloads both ways through their codecs and ticks with the server, rendering a frame after each tick.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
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

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private final IntegratedServer server;
    private final boolean fabric;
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
    }

    /** Makes {@code server} the single-player server and joins it on its next tick; {@code payloads} holds NeoForge's payload registrations (null on Fabric). */
    public static void join(IntegratedServer server, String loader, RegisterPayloadHandlersEvent payloads) {
        Minecraft.getInstance().singleplayerServer = server;
        Main client = new Main(server, loader.equals("fabric"));
        if (payloads != null) payloads.getRegistrars().forEach(registrar -> client.registrations.addAll(registrar.getRegistrations()));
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
        List<Packet<?>> packets = new ArrayList<>(player.connection.sent);
        player.connection.sent.clear();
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
        minecraft.player.tick();
        minecraft.level.pollLightUpdates();
        if (fabric) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        else NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame(minecraft);
        packets = new ArrayList<>(connection.sent);
        connection.sent.clear();
        for (Packet<?> packet : packets) {
            if (packet instanceof ServerboundCustomPayloadPacket custom) receive(custom.payload(), false);
        }
    }

    /** One frame, after the tick: the camera goes to the camera entity's eyes and the level is rendered from there. */
    private static void frame(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setPosition(minecraft.getCameraEntity().getEyePosition(1.0F));
        minecraft.levelRenderer.renderLevel(camera);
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

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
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
        lines.add("Payloads to the client: " + tallies(toClient));
        lines.add("Payloads to the server: " + tallies(toServer));
        Object cubic = call(player.serverLevel(), "bcc$cubic");
        Object sender = cubic == null ? null : call(cubic, "sender", player);
        lines.add("Server: the player's vertical view distance " + call(player, "bcc$verticalViewDistance")
                + (sender == null ? "" : ", its cube sender's " + call(sender, "effectiveVerticalDistance", cubic)));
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
