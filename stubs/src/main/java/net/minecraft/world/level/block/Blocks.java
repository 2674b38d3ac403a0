// Stand-in for Minecraft's Blocks, not the real one: the block types the mod names, each a distinct object.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block DEEPSLATE = new Block();
    public static final Block DIRT = new Block();
    public static final Block GRASS_BLOCK = new Block();
    public static final Block SAND = new Block();
    public static final Block SANDSTONE = new Block();
    public static final Block GRAVEL = new Block();
    public static final Block SNOW_BLOCK = new Block();
    public static final Block ICE = new Block();
    public static final Block WATER = new Block();
    public static final Block LAVA = new Block();
    public static final Block OAK_LOG = new RotatedPillarBlock();
    public static final Block OAK_LEAVES = new LeavesBlock();
    public static final Block SHORT_GRASS = new Block();
    public static final Block DANDELION = new Block();
    public static final Block POPPY = new Block();
    public static final Block FERN = new Block();
    public static final Block OXEYE_DAISY = new Block();

    private Blocks() {
    }
}
