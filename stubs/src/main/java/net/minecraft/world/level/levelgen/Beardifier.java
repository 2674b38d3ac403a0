// Stand-in for Minecraft's Beardifier, not the real one: holds structure pieces and junctions.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private final ObjectListIterator<Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;

    public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
    }

    /**
     * Ignores both arguments and starts with empty piece and junction lists, so compute below is 0
     * everywhere; the game gathers the structure pieces near the chunk.
     */
    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
        return new Beardifier(ObjectLists.<Rigid>emptyList().iterator(), ObjectLists.<JigsawJunction>emptyList().iterator());
    }

    @Override
    public double compute(FunctionContext context) {
        return 0.0;
    }

    @Override
    public double minValue() {
        return 0.0;
    }

    @Override
    public double maxValue() {
        return 0.0;
    }

    public record Rigid(BoundingBox box, int groundLevelDelta) {
    }
}
