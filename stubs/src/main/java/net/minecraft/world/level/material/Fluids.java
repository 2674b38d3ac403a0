// Stand-in for Minecraft's Fluids, not the real one: the fluid types, each a distinct object.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();

    private Fluids() {
    }
}
