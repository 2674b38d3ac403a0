// Stand-in for Fabric API's WorldRenderContext, not the real one: what a world render event is given.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface WorldRenderContext {
}
