// Stand-in for Minecraft's Blocks, not the real one: the block types the mod names, each a distinct object.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block DEEPSLATE = register("deepslate", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block SAND = register("sand", new Block());
    public static final Block SANDSTONE = register("sandstone", new Block());
    public static final Block GRAVEL = register("gravel", new Block());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block ICE = register("ice", new Block());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock());
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock());
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock());
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock());
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock());
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock());
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock());
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock());
    public static final Block DANDELION = register("dandelion", new BushBlock());
    public static final Block POPPY = register("poppy", new BushBlock());
    public static final Block FERN = register("fern", new BushBlock());
    /**
     * A plain Block in this stub, so it survives anywhere. In Minecraft it is a flower that breaks
     * without support below.
     */
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block());
    public static final Block CLAY = register("clay", new Block());
    /**
     * A plain Block without the layers property that Minecraft's snow layer block has.
     */
    public static final Block SNOW = register("snow", new Block());
    public static final Block STRUCTURE_VOID = register("structure_void", new Block());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
