// Stand-in for Minecraft's LevelResource, not the real one: names a path inside a world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    final String id;

    private LevelResource(String id) {
        this.id = id;
    }
}
