// Stand-in for Minecraft's SectionPos, not the real one: block/section coordinate arithmetic.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(ChunkPos chunkPos, int y) {
        return new SectionPos(chunkPos.x, y, chunkPos.z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static int posToSectionCoord(double pos) {
        return blockToSectionCoord((int) Math.floor(pos));
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return blockToSectionCoord((int) Math.floor(block));
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    public static int sectionRelative(int block) {
        return block & 15;
    }

    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }

    public static int sectionRelativeX(short packed) {
        return packed >>> 8 & 15;
    }

    public static int sectionRelativeY(short packed) {
        return packed & 15;
    }

    public static int sectionRelativeZ(short packed) {
        return packed >>> 4 & 15;
    }

    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (y & 0xFFFFFL) | (z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long blockToSection(long levelPos) {
        return asLong(blockToSectionCoord(BlockPos.getX(levelPos)), blockToSectionCoord(BlockPos.getY(levelPos)), blockToSectionCoord(BlockPos.getZ(levelPos)));
    }

    public static long getZeroNode(int x, int z) {
        return asLong(x, 0, z);
    }

    public static long getZeroNode(long packed) {
        return asLong(x(packed), 0, z(packed));
    }

    public BlockPos origin() {
        return new BlockPos(sectionToBlockCoord(getX()), sectionToBlockCoord(getY()), sectionToBlockCoord(getZ()));
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }
}
