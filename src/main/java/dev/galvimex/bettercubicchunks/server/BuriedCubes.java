package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.core.CubePos;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/**
 * Cubes held back because they lie below the predicted ground floor, are away from viewers, are not
 * seen from inside and have no open face towards a neighbour. Held cubes are handed back to a
 * pending consumer once one of the release conditions applies.
 */
public final class BuriedCubes {

    /**
     * The ground prediction that decides whether a cube may be held.
     */
    public interface Ground {
        /** The cube y below which the column at the given cube x/z counts as buried. */
        int floorCube(int cubeX, int cubeZ);

        /**
         * Strictly below the floor: with floor 4, cube y 3 is buried and cube y 4 is not.
         */
        default boolean buried(int cubeX, int cubeY, int cubeZ) {
            return cubeY < floorCube(cubeX, cubeZ);
        }

        /** Whether the cube is close to a viewer, in which case it is never held. */
        boolean nearViewer(int cubeX, int cubeY, int cubeZ);

        /** Whether the cube can be seen from inside, in which case it is never held. */
        boolean seenFromInside(int cubeX, int cubeY, int cubeZ);

        /** Whether the cube at {@code from} opens towards the neighbour in direction {@code dir}. */
        boolean opensInto(int fromX, int fromY, int fromZ, int dirX, int dirY, int dirZ);
    }

    /**
     * The six face directions. Their order fixes the order in which releaseOpenedInto hands
     * neighbours to the consumer.
     */
    private static final int[][] FACES = {
            {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}
    };

    private final Ground ground;

    // Every cube currently held; the counters below only feed counters().
    private final LongOpenHashSet held = new LongOpenHashSet();
    private long heldTotal;
    private long aboveFloor;
    private long nearViewers;
    private long seenInside;
    private long openedAtHold;
    private long releasedNear;
    private long releasedOpened;
    private long releasedWhere;

    public BuriedCubes(Ground ground) {
        this.ground = ground;
    }

    public boolean isHeld(long key) {
        return held.contains(key);
    }

    public int size() {
        return held.size();
    }

    /**
     * Checks run in a fixed order, and only the first failing one is counted. heldTotal counts
     * successful calls, not distinct cubes.
     */
    public boolean hold(long key) {
        int x = CubePos.x(key);
        int y = CubePos.y(key);
        int z = CubePos.z(key);
        if (!ground.buried(x, y, z)) {
            aboveFloor++;
            return false;
        }
        if (ground.nearViewer(x, y, z)) {
            nearViewers++;
            return false;
        }
        if (ground.seenFromInside(x, y, z)) {
            seenInside++;
            return false;
        }
        // A neighbour that opens into this cube means it is not sealed off.
        for (int[] face : FACES) {
            // The neighbour is the "from" cube and the direction points back at this cube. For
            // face {0,-1,0} it asks the cube below whether it opens upward.
            if (ground.opensInto(x + face[0], y + face[1], z + face[2], -face[0], -face[1], -face[2])) {
                openedAtHold++;
                return false;
            }
        }
        held.add(key);
        heldTotal++;
        return true;
    }

    /** Hold and release counters in one line. */
    public String counters() {
        return "held=" + heldTotal + " aboveFloor=" + aboveFloor + " near=" + nearViewers
                + " inside=" + seenInside + " openedAtHold=" + openedAtHold
                + " releasedNear=" + releasedNear + " releasedOpened=" + releasedOpened
                + " releasedWhere=" + releasedWhere;
    }

    /** Drops a cube from the held set without releasing it. */
    public void forget(long key) {
        // Changes no counter and hands nothing to a consumer.
        held.remove(key);
    }

    /**
     * Releases every held neighbour of {@code key} that the cube at {@code key} opens into.
     */
    public void releaseOpenedInto(long key, LongConsumer pending) {
        if (held.isEmpty()) return;
        int x = CubePos.x(key);
        int y = CubePos.y(key);
        int z = CubePos.z(key);
        for (int[] face : FACES) {
            long neighbour = CubePos.asLong(x + face[0], y + face[1], z + face[2]);
            // The direction here runs from key outwards, the reverse of the check in hold.
            if (held.contains(neighbour) && ground.opensInto(x, y, z, face[0], face[1], face[2])) {
                held.remove(neighbour);
                releasedOpened++;
                pending.accept(neighbour);
            }
        }
    }

    /**
     * Releases every held cube within {@code radius} cubes of the given cube on each axis.
     */
    public void releaseNear(int cubeX, int cubeY, int cubeZ, int radius, LongConsumer pending) {
        if (held.isEmpty()) return;
        // Probes (2r+1)^3 keys whatever the held size: radius 2 gives 125 lookups. A negative
        // radius releases nothing.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    long key = CubePos.asLong(cubeX + dx, cubeY + dy, cubeZ + dz);
                    if (held.remove(key)) {
                        releasedNear++;
                        pending.accept(key);
                    }
                }
            }
        }
    }

    /** Releases every held cube matching the predicate. */
    public void releaseWhere(LongPredicate release, LongConsumer pending) {
        if (held.isEmpty()) return;
        // Matches are collected first so that held is not modified while it is iterated. The
        // predicate sees the full set before any consumer call.
        LongArrayList released = new LongArrayList();
        for (LongIterator it = held.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            if (release.test(key)) released.add(key);
        }
        for (int i = 0; i < released.size(); i++) {
            long key = released.getLong(i);
            held.remove(key);
            releasedWhere++;
            pending.accept(key);
        }
    }

    /**
     * Bitmask of the held cubes among the 26 neighbours of {@code key}, one bit per
     * {@link CubePos#neighbourBit}.
     */
    public int heldNeighbours(long key) {
        if (held.isEmpty()) return 0;
        int x = CubePos.x(key);
        int y = CubePos.y(key);
        int z = CubePos.z(key);
        int mask = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The centre is skipped, so at most 26 bits can be set.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    if (held.contains(CubePos.asLong(x + dx, y + dy, z + dz))) {
                        mask |= 1 << CubePos.neighbourBit(dx, dy, dz);
                    }
                }
            }
        }
        return mask;
    }
}
