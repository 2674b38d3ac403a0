// Stand-in for Minecraft's BlockTags, not the real one: the block tag keys in use.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Holds only five of the game's block tags, each keyed in the default namespace as the game keys
 * them.
 */
public final class BlockTags {
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
