/*
 * Keeps the vertical view distance, in cubes, in the shared config. Changes are sent to the server
 * when it accepts the payload, and the vanilla renderer is rebuilt when needed. The vanilla option
 * control reads from and writes to the same config.
 */
package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * The vertical view distance (in cubes) option: reads and writes the config,
 * tells the server and offers a vanilla OptionInstance.
 */
public final class VerticalDistanceOption {
    public static final String NAME_KEY = "bettercubicchunks.options.verticalDistance";
    public static final String TOOLTIP_KEY = "bettercubicchunks.options.verticalDistance.tooltip";
    public static final String VALUE_KEY = "bettercubicchunks.options.cubes";
    public static final int MIN = BccConfig.MIN_VERTICAL_DISTANCE;
    public static final int MAX = BccConfig.MAX_VERTICAL_DISTANCE;

    private VerticalDistanceOption() {
    }

    public static int get() {
        return BccConfig.get().verticalViewDistance();
    }

    /**
     * Applies the value through the config's own copy method, so the stored distance may differ
     * from the requested value.
     */
    public static void set(int value) {
        BccConfig current = BccConfig.get();
        BccConfig updated = current.withVerticalViewDistance(value);
        // An unchanged stored distance sends no packet and triggers no rebuild.
        if (updated.verticalViewDistance() == current.verticalViewDistance()) {
            return;
        }
        BccConfig.update(updated);

        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        // Outside a world the config is still saved; it only skips notifying the server and
        // rebuilding.
        if (minecraft.level == null || connection == null) {
            return;
        }
        // The payload is sent only when the server can receive it, so servers without the channel
        // never get it.
        if (Services.NETWORK.canServerReceive(CubicNetworking.CLIENT_SETTINGS)) {
            Services.NETWORK.sendToServer(new CubicClientSettingsPayload(updated.verticalViewDistance()));
        }
        // Without Sodium, the vanilla renderer is rebuilt for the new distance.
        if (!ClientCompat.SODIUM && CubicDimensions.isCubic(minecraft.level)) {
            minecraft.levelRenderer.allChanged();
        }
    }

    /**
     * The initial value is read once when the option is built, and every change goes through set.
     */
    public static OptionInstance<Integer> vanillaOption() {
        return new OptionInstance<>(
                NAME_KEY,
                OptionInstance.cachedConstantTooltip(Component.translatable(TOOLTIP_KEY)),
                (caption, value) -> Options.genericValueLabel(caption,
                        Component.translatable(VALUE_KEY, value)),
                new OptionInstance.IntRange(MIN, MAX, false),
                get(),
                VerticalDistanceOption::set);
    }
}
