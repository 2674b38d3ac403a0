// Stand-in for Minecraft's Abilities, not the real one: a player's ability flags; only flying.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
