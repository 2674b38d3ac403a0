// Stand-in for Fabric API's ResourceManagerHelper, not the real one: keeps the reload listeners per pack type and the built-in packs.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Keeps one listener list per pack type and records built-in packs.
 */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    public static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();

    public final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Always true here; Fabric API returns false when the mod has no pack at that path.
     */
    public static boolean registerBuiltinResourcePack(ResourceLocation id, ModContainer container, Component displayName,
            ResourcePackActivationType activationType) {
        BUILTIN_PACKS.add(new BuiltinPack(id, container, displayName, activationType));
        return true;
    }

    public record BuiltinPack(ResourceLocation id, ModContainer container, Component displayName,
            ResourcePackActivationType activationType) {
    }
}
