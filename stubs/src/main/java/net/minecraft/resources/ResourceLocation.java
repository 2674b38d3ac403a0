// Stand-in for Minecraft's ResourceLocation, not the real one: a namespace and a path.
package net.minecraft.resources;

public record ResourceLocation(String getNamespace, String getPath) {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation location = tryBuild(namespace, path);
        // Throws IllegalArgumentException, while the real class throws ResourceLocationException.
        if (location == null) throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        return location;
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return valid(namespace, false) && valid(path, true) ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation tryParse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? tryBuild("minecraft", id) : tryBuild(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation parse(String id) {
        ResourceLocation location = tryParse(id);
        // The real parse throws ResourceLocationException instead.
        if (location == null) throw new IllegalArgumentException("Invalid resource location: " + id);
        return location;
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
