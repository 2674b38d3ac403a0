/*
 * Starts the mod under NeoForge by running common initialisation, wiring the Distant Horizons
 * bridge when that mod is present, and adding client listeners on the client dist. It then hooks
 * handlers onto two buses. The mod bus gets registry codecs, the built-in data pack and network
 * payloads. The game bus gets generator preset reloading, player joins and commands. The dist is
 * stored before any listener is added, because registerPayloads reads it later when the mod bus
 * fires.
 */
package dev.galvimex.bettercubicchunks.neoforge;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhIntegration;
import dev.galvimex.bettercubicchunks.neoforge.client.NeoForgeClientEvents;
import dev.galvimex.bettercubicchunks.neoforge.client.NeoForgeClientNetworking;
import dev.galvimex.bettercubicchunks.neoforge.client.NeoForgeSmokeTest;
import dev.galvimex.bettercubicchunks.neoforge.compat.dh.NeoForgeDhBridge;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.server.command.BccCommands;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;
import dev.galvimex.bettercubicchunks.worldgen.CubicWorldgen;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * NeoForge entry point.
 */
@Mod("bettercubicchunks")
public final class BetterCubicChunksNeoForge {
    /**
     * Kept so registerPayloads, which runs after construction, can pick client or server payload
     * wiring.
     */
    private final Dist dist;

    public BetterCubicChunksNeoForge(IEventBus modBus, Dist dist) {
        this.dist = dist;
        BetterCubicChunks.init();
        // Only wire the Distant Horizons bridge when DH is loaded.
        if (ModList.get().isLoaded("distanthorizons")) {
            DhIntegration.init();
            DhHooks.setBridge(new NeoForgeDhBridge());
        }
        if (dist.isClient()) {
            NeoForgeClientEvents.register();
            // Any value of the bcc.smoke property, even an empty one, enables the smoke test,
            // because only the property's presence is checked.
            if (System.getProperty("bcc.smoke") != null) {
                NeoForgeSmokeTest.register();
            }
        }

        modBus.addListener(this::registerPayloads);
        // Registers the layered biome source codec under its id, so world data can name this biome
        // source type.
        modBus.addListener((RegisterEvent e) -> e.register(Registries.BIOME_SOURCE,
                h -> h.register(CubicWorldgen.LAYERED_BIOME_SOURCE, LayeredBiomeSource.CODEC)));
        // Registers the cube world generator codec, so dimension data can name it as a chunk
        // generator type.
        modBus.addListener((RegisterEvent e) -> e.register(Registries.CHUNK_GENERATOR,
                h -> h.register(CubeWorldGenerator.ID, CubeWorldGenerator.CODEC)));
        // The Cubic World dimension ships as a built-in data pack (resourcepacks/).
        modBus.addListener((AddPackFindersEvent e) ->
                e.addPackFinders(ResourceLocation.fromNamespaceAndPath("bettercubicchunks",
                                "resourcepacks/" + CubicWorldgen.cubeWorldPackName()),
                        PackType.SERVER_DATA,
                        Component.literal("Better Cubic Chunks: Cubic World dimension"),
                        PackSource.BUILT_IN, true, Pack.Position.TOP));
        // Generator presets reload with the data packs.
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent e) ->
                e.addListener((ResourceManagerReloadListener) GeneratorBands::load));
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                BccCommands.register(e.getDispatcher()));
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar is marked optional, so a peer without these channels can still connect.
        // The protocol version is passed in as its string form.
        PayloadRegistrar registrar = event.registrar(String.valueOf(CubicNetworking.PROTOCOL_VERSION)).optional();
        if (dist.isClient()) {
            NeoForgeClientNetworking.registerClientHandlers(registrar);
        } else {
            // The server registers (but never handles) the clientbound cubic payloads.
            registrar.playToClient(CubicNetworking.HANDSHAKE, CubicNetworking.HANDSHAKE_CODEC, (p, c) -> {});
            // The no-op handlers here and on the neighbouring lines still make these payload types
            // and codecs known to the server, which is what lets it encode and send them.
            registrar.playToClient(CubicNetworking.COLUMN, CubicNetworking.COLUMN_CODEC, (p, c) -> {});
            registrar.playToClient(CubicNetworking.COLUMN_GROUND, CubicNetworking.COLUMN_GROUND_CODEC, (p, c) -> {});
            registrar.playToClient(CubicNetworking.CUBE_DATA, CubicNetworking.CUBE_DATA_CODEC, (p, c) -> {});
            registrar.playToClient(CubicNetworking.CUBE_UNLOAD, CubicNetworking.CUBE_UNLOAD_CODEC, (p, c) -> {});
        }
        // Registered on both dists, so the client can send the payload and the server can handle
        // it.
        registrar.playToServer(CubicNetworking.CLIENT_SETTINGS, CubicNetworking.CLIENT_SETTINGS_CODEC,
                (CubicClientSettingsPayload p, IPayloadContext c) -> {
                    // Only contexts whose player is a ServerPlayer are forwarded; any other
                    // payload is dropped.
                    if (c.player() instanceof ServerPlayer sp) {
                        ServerNetHandlers.handleClientSettings(sp, p);
                    }
                });
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players start the cubic join handling; a non-ServerPlayer entity is
        // ignored.
        if (event.getEntity() instanceof ServerPlayer sp) {
            ServerNetHandlers.onPlayerJoin(sp);
        }
    }
}
