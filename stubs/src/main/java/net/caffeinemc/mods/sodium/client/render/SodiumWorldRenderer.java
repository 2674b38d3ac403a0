// Stand-in for Sodium's SodiumWorldRenderer, not the real one: the world renderer and its section manager; none exists unless set.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;
    private RenderSectionManager renderSectionManager;

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }
}
