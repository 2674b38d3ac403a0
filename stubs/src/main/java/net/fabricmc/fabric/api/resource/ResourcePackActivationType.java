// Stand-in for Fabric API's ResourcePackActivationType, not the real one: how a built-in pack is turned on.
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    ALWAYS_ENABLED
}
