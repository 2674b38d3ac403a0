// Stand-in for Minecraft's StructurePiece, not the real one: one piece of a structure, a box that can move.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void move(int x, int y, int z) {
        boundingBox = boundingBox.moved(x, y, z);
    }
}
