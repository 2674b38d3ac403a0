// Stand-in for Sodium's RenderSection, not the real one: one rendered section.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
}
