// Stand-in for Minecraft's PreparableReloadListener, not the real one: something reloaded with the packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
