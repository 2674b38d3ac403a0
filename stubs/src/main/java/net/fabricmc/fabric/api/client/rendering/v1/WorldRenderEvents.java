// Stand-in for Fabric API's WorldRenderEvents, not the real one: the events fired when a world frame starts and ends.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(listeners -> context -> {
        for (Start listener : listeners) listener.onStart(context);
    }) {
    };
    public static final Event<End> END = new Event<>(listeners -> context -> {
        for (End listener : listeners) listener.onEnd(context);
    }) {
    };

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
