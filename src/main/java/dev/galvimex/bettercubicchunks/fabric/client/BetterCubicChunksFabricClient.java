package dev.galvimex.bettercubicchunks.fabric.client;

import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;
import dev.galvimex.bettercubicchunks.fabric.FabricNetworking;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;

/** Fabric client-only entrypoint: wires this mod's client receivers/handlers. */
public final class BetterCubicChunksFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Render-side gravity reads the client's cubic state, as on NeoForge.
        GravityFields.clientResolver = level -> ClientCubicState.gravity((ClientLevel) level);
        // Wire FabricNetworking's client send paths.
        FabricNetworking.clientSender = ClientPlayNetworking::send;
        // Both fields must be set before anything on the client calls sendToServer; until then
        // sends throw and canServerReceive returns false.
        FabricNetworking.clientCanSend = ClientPlayNetworking::canSend;

        // Each of these receivers needs the matching S2C registration in the common entrypoint; a
        // type not registered there cannot have a receiver here.
        ClientPlayNetworking.registerGlobalReceiver(CubicNetworking.HANDSHAKE,
                (payload, context) -> ClientCubeHandler.handleHandshake(payload));

        ClientPlayNetworking.registerGlobalReceiver(CubicNetworking.COLUMN,
                (payload, context) -> ClientCubeHandler.handleColumn(payload));

        ClientPlayNetworking.registerGlobalReceiver(CubicNetworking.COLUMN_GROUND,
                (payload, context) -> ClientCubeHandler.handleColumnGround(payload));

        ClientPlayNetworking.registerGlobalReceiver(CubicNetworking.CUBE_DATA,
                (payload, context) -> ClientCubeHandler.handleCubeData(payload));

        ClientPlayNetworking.registerGlobalReceiver(CubicNetworking.CUBE_UNLOAD,
                (payload, context) -> ClientCubeHandler.handleCubeUnload(payload));

        // Clears cubic client state on every disconnect, so nothing from one server or world
        // carries into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                ClientCubicState.reset());

        // Per-tick client compat work while a level is loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Skipped while level is null, so onClientTick never receives null.
            if (client.level != null) ClientCompat.onClientTick(client.level);
        });

        // Dev sanity test, enabled by a JVM property so normal runs are unaffected.
        if (System.getProperty("bcc.smoke") != null) BccSmokeTest.register(System.getProperty("bcc.smoke"));
        // Dev benchmark, likewise enabled by a JVM property.
        if (System.getProperty("bcc.bench") != null) BccBench.register(System.getProperty("bcc.bench"));
    }
}
