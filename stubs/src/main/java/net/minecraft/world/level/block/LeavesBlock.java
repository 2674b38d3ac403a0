// Stand-in for Minecraft's LeavesBlock, not the real one: a block with a persistent property.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");

    public LeavesBlock() {
        super(Map.of(PERSISTENT, false));
    }
}
