// Stand-in for Minecraft's ResourceLocation, not the real one: a namespace and a path.
package net.minecraft.resources;

public record ResourceLocation(String getNamespace, String getPath) implements Comparable<ResourceLocation> {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = getPath.compareTo(o.getPath);
        return c != 0 ? c : getNamespace.compareTo(o.getNamespace);
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
