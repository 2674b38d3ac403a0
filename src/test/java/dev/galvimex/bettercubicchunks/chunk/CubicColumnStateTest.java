/*
 * Drives CubicColumnState for a column created with -4 and 8 through its bookkeeping: index
 * mapping, statuses that only rise, the materialised range, dirty bits, the terrain epoch, and a
 * save and load through NBT, including a load into a shorter column and a save that has only
 * generated bits.
 */
package dev.galvimex.bettercubicchunks.chunk;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.core.CubeStatus;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class CubicColumnStateTest {

    @Test
    void bookkeepingIsKeptAndStatusesSurviveNbt() {
        CubicColumnState state = new CubicColumnState(-4, 8);
        // Indices count up from section -4, so section -2 is index 2 and index 2 maps back to -2.
        assertEquals(2, state.indexOfSectionY(-2));
        assertEquals(-2, state.sectionYOfIndex(2));
        // Indices outside the column, such as -1 and 8, report EMPTY instead of throwing.
        assertEquals(CubeStatus.EMPTY, state.status(-1));
        assertEquals(CubeStatus.EMPTY, state.status(8));

        state.raiseStatus(2, CubeStatus.FULL);
        // Raising to NOISE after FULL leaves FULL in place.
        state.raiseStatus(2, CubeStatus.NOISE);
        state.raiseStatus(5, CubeStatus.TERRAIN);
        assertEquals(CubeStatus.FULL, state.status(2));
        // Being generated and being full are kept apart: cube 5 reached TERRAIN, so it is
        // generated but not full.
        assertTrue(state.wasFull(2) && state.wasGenerated(5) && !state.wasFull(5));

        state.onMaterialized(3);
        state.onMaterialized(6);
        // Cube 6 is added and removed again, so the materialised range shrinks back to cube 3 at
        // both ends.
        state.onDematerialized(6);
        assertEquals(3, state.highestMaterialized());
        assertEquals(3, state.lowestMaterialized());
        state.markDirty(3);
        // Index 99 lies past the column; after cube 3 is cleared no dirty cube is left, so the
        // out-of-range mark added nothing.
        state.markDirty(99);
        assertTrue(state.isDirty(3) && state.hasDirtyCubes());
        state.clearDirty(3);
        assertFalse(state.hasDirtyCubes());
        state.setTerrainEpoch(7);

        CompoundTag tag = state.save();
        CubicColumnState back = new CubicColumnState(-4, 8);
        back.load(tag);
        // Statuses stay EMPTY until the cubes are read back from the cube store.
        assertEquals(CubeStatus.EMPTY, back.status(2));
        assertTrue(back.wasFull(2) && back.wasGenerated(5) && !back.wasFull(5));
        // The terrain epoch survives the round trip.
        assertEquals(7, back.terrainEpoch());

        // A column of another height drops bits past its top.
        CubicColumnState shorter = new CubicColumnState(-4, 4);
        // Loading the same save into a column of 4 keeps the generated bit at index 2.
        shorter.load(tag);
        assertTrue(shorter.wasGenerated(2));
        // No dirty bit comes back in the shorter column.
        assertEquals(-1, shorter.dirtyCubes().nextSetBit(0));

        // Saves from before the full bits count every generated cube as full.
        CompoundTag old = new CompoundTag();
        // Only bit 6 is set, and the save has generated bits but no full bits.
        old.putLongArray("generated", new long[] {1L << 6});
        back.load(old);
        // Loading the old save counts cube 6 as full and replaces the earlier bits, so cube 2 is
        // no longer full.
        assertTrue(back.wasFull(6) && !back.wasFull(2));
    }
}
