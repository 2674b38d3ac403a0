/*
 * Runs once at startup on both dedicated servers and clients, wiring the loader-agnostic core into
 * Fabric. After core setup it registers the worldgen codecs, an always-enabled built-in data pack
 * and a reload listener for generator-band data, then installs the Distant Horizons and Immersive
 * Portals bridges only when those mods are present. Finally it registers the payload types, the
 * one server-side receiver that depends on them, and the player-join and command hooks.
 */
package dev.galvimex.bettercubicchunks.fabric;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhIntegration;
import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.fabric.compat.dh.FabricDhBridge;
import dev.galvimex.bettercubicchunks.fabric.compat.portals.ImmPtlBridge;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.server.command.BccCommands;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;
import dev.galvimex.bettercubicchunks.worldgen.CubicWorldgen;
import dev.galvimex.bettercubicchunks.worldgen.GeneratorBands;
import dev.galvimex.bettercubicchunks.worldgen.LayeredBiomeSource;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/** Shared entrypoint for both the dedicated server and Fabric clients. */
public final class BetterCubicChunksFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Core setup comes first, so the registrations below run after it.
        BetterCubicChunks.init();

        // Cubic worldgen: register the layered biome-source codec and the reloadable
        // generator-band data.
        Registry.register(BuiltInRegistries.BIOME_SOURCE, CubicWorldgen.LAYERED_BIOME_SOURCE,
                LayeredBiomeSource.CODEC);
        // The generator codec is registered under CubeWorldGenerator.ID so the dimension's JSON
        // can name this generator type.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, CubeWorldGenerator.ID, CubeWorldGenerator.CODEC);
        // The Cubic World dimension ships as a built-in data pack (resourcepacks/), as on NeoForge.
        ResourceManagerHelper.registerBuiltinResourcePack(
                ResourceLocation.fromNamespaceAndPath("bettercubicchunks", CubicWorldgen.cubeWorldPackName()),
                FabricLoader.getInstance().getModContainer("bettercubicchunks").orElseThrow(),
                Component.literal("Better Cubic Chunks: Cubic World dimension"), ResourcePackActivationType.ALWAYS_ENABLED);
        // The listener runs on each server-data reload and calls GeneratorBands.load synchronously
        // with that reload's resource manager.
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override public ResourceLocation getFabricId() {
                        // Fabric uses this id to tell reload listeners apart, so it must not clash
                        // with another listener's id.
                        return ResourceLocation.fromNamespaceAndPath("bettercubicchunks", "generator_bands");
                    }
                    @Override public void onResourceManagerReload(ResourceManager rm) {
                        GeneratorBands.load(rm);
                    }
                });

        // Distant Horizons: enable the LOD integration and install the Fabric bridge.
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            // Both calls are guarded by the isModLoaded check, so FabricDhBridge and the DH
            // classes it refers to are only loaded when Distant Horizons is installed.
            DhIntegration.init();
            DhHooks.setBridge(new FabricDhBridge());
        }

        // Immersive Portals: install the bridge (see ImmPtlBridge). Off without the compat config flag.
        if (FabricLoader.getInstance().isModLoaded("immersive_portals")
                && BccConfig.get().compat().immersivePortals()) {
            // Both the mod and the compat flag must be present; the flag is checked only here, at
            // startup.
            PortalCompat.setBridge(new ImmPtlBridge());
        }

        // Networking payloads
        PayloadTypeRegistry.playS2C().register(CubicNetworking.COLUMN, CubicNetworking.COLUMN_CODEC);
        // Five server-to-client types are registered; the client receivers for them are added in
        // the client entrypoint.
        PayloadTypeRegistry.playS2C().register(CubicNetworking.COLUMN_GROUND, CubicNetworking.COLUMN_GROUND_CODEC);
        PayloadTypeRegistry.playS2C().register(CubicNetworking.CUBE_DATA, CubicNetworking.CUBE_DATA_CODEC);
        PayloadTypeRegistry.playS2C().register(CubicNetworking.CUBE_UNLOAD, CubicNetworking.CUBE_UNLOAD_CODEC);
        PayloadTypeRegistry.playS2C().register(CubicNetworking.HANDSHAKE, CubicNetworking.HANDSHAKE_CODEC);
        // CLIENT_SETTINGS is the only client-to-server payload, and the receiver below needs this
        // registration to exist.
        PayloadTypeRegistry.playC2S().register(CubicNetworking.CLIENT_SETTINGS, CubicNetworking.CLIENT_SETTINGS_CODEC);

        // The player who sent the payload is taken from the context and passed on with it.
        ServerPlayNetworking.registerGlobalReceiver(CubicNetworking.CLIENT_SETTINGS,
                (payload, context) -> ServerNetHandlers.handleClientSettings(context.player(), payload));

        // On each player join the joining ServerPlayer is handed to the shared join handler.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ServerNetHandlers.onPlayerJoin(handler.getPlayer()));

        // The environment argument is ignored, so the commands exist on dedicated and integrated
        // servers alike.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                BccCommands.register(dispatcher));
    }
}
