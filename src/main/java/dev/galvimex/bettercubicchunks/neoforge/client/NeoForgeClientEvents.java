package dev.galvimex.bettercubicchunks.neoforge.client;

import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side NeoForge wiring.
 */
public final class NeoForgeClientEvents {
    private NeoForgeClientEvents() {}

    /**
     * Call once, during mod construction on the client. Each call adds another tick listener.
     */
    public static void register() {
        // Render-side gravity reads the client's cubic state.
        GravityFields.clientResolver = level -> ClientCubicState.gravity((ClientLevel) level);
        // Clears cubic client state on logging out, as the Fabric client does on disconnect.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ClientCubicState.reset());
        // Drive the client compat layer off the client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // mc.level is null on menus and while disconnected.
            if (mc.level != null) {
                ClientCompat.onClientTick(mc.level);
            }
        });
    }
}
