// Stand-in for Minecraft's SectionPos, not the real one: block/section coordinate arithmetic.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionRelative(int block) {
        return block & 15;
    }

    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }
}
