// Stand-in for Minecraft's UpgradeData, not the real one: old-format chunk upgrade data; only the empty one.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
