package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubeStatus;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holds freshly decoded cubes back from the renderer until their neighbours have arrived, so a
 * cube is not meshed against a half-loaded neighbourhood. Only active with Sodium.
 *
 * <p>A cube near the camera, or one whose sent neighbours are all complete, is shown at once.
 * A held cube is shown when an arriving neighbour completes its shell, or at the latest
 * {@link #MAX_HOLD_TICKS} client ticks after it was held, if it is still present then.
 */
public final class ClientCubeGate {
    /** Ticks a cube may stay held before it is shown unconditionally. */
    private static final int MAX_HOLD_TICKS = 30;
    /** A cube within this many cubes of the camera on every axis is shown without waiting. */
    private static final int NEAR = 2;
    /** Client ticks a shown cube keeps counting as settling. */
    private static final int MESH_TICKS = 10;

    /** Switched off with {@code -Dbcc.cubeGate=false}. */
    private static final boolean ENABLED = !"false".equals(System.getProperty("bcc.cubeGate"));
    /** Per client level. */
    private static final Map<ClientLevel, Gate> GATES = new WeakHashMap<>();

    private ClientCubeGate() {}

    /** Whether the cube is being held back until its neighbours arrive. */
    public static boolean isHeld(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        Gate gate = GATES.get(level);
        return gate != null && gate.held.contains(CubePos.asLong(cubeX, cubeY, cubeZ));
    }

    /** Whether the cube is held, or was shown within the last {@link #MESH_TICKS} client ticks. */
    public static boolean isSettling(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        Gate gate = GATES.get(level);
        if (gate == null) {
            // the gate has seen no arrival in this level
            return false;
        }
        long key = CubePos.asLong(cubeX, cubeY, cubeZ);
        // && binds tighter than ||, so the check reads: held, or else shown no more than
        // MESH_TICKS ticks ago.
        return gate.held.contains(key) || gate.shownAt.containsKey(key)
                && gate.tick - gate.shownAt.get(key) <= MESH_TICKS;
    }

    private static void show(Gate gate, ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        gate.shownAt.put(CubePos.asLong(cubeX, cubeY, cubeZ), gate.tick);
        ClientCompat.onCubeRenderable(level, cubeX, cubeY, cubeZ);
    }

    /** A cube was decoded: it is held or shown, and held neighbours whose shell it completes are shown. */
    public static void arrived(ClientLevel level, int cubeX, int cubeY, int cubeZ, int absentNeighbours) {
        // Without gating, every arrival is handed to the renderer at once.
        if (!gates(level)) {
            ClientCompat.onCubeRenderable(level, cubeX, cubeY, cubeZ);
            return;
        }
        Gate gate = GATES.computeIfAbsent(level, l -> new Gate());
        // Camera position, sent band and ground slab are refreshed on every arrival.
        look(gate, level);
        long key = CubePos.asLong(cubeX, cubeY, cubeZ);
        if (near(gate, cubeX, cubeY, cubeZ) || surrounded(level, gate, cubeX, cubeY, cubeZ, absentNeighbours)) {
            gate.held.remove(key);
            gate.absent.remove(key);
            show(gate, level, cubeX, cubeY, cubeZ);
        } else if (gate.held.add(key)) {
            gate.heldOrder.enqueue(key);
            gate.deadlines.enqueue(gate.tick + MAX_HOLD_TICKS);
            // The mask is stored only when it is non-zero. Lookups of missing keys return the
            // map's default of 0, meaning no neighbour was reported absent.
            if (absentNeighbours != 0) {
                gate.absent.put(key, absentNeighbours);
            }
        } else if (absentNeighbours != 0) {
            gate.absent.put(key, absentNeighbours);
        }
        // With nothing held, there is no neighbour this arrival could release.
        if (gate.held.isEmpty()) {
            return;
        }
        // show held neighbours whose shell this cube completed
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    int x = cubeX + dx;
                    int y = cubeY + dy;
                    int z = cubeZ + dz;
                    long neighbour = CubePos.asLong(x, y, z);
                    if (gate.held.contains(neighbour)
                            && surrounded(level, gate, x, y, z, gate.absent.get(neighbour))) {
                        gate.held.remove(neighbour);
                        gate.absent.remove(neighbour);
                        show(gate, level, x, y, z);
                    }
                }
            }
        }
    }

    /** A cube was dropped: it is no longer held or settling. */
    public static void left(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        Gate gate = GATES.get(level);
        if (gate != null) {
            // the queues keep their entries; tick skips keys that are no longer held
            long key = CubePos.asLong(cubeX, cubeY, cubeZ);
            gate.held.remove(key);
            gate.absent.remove(key);
            // a cube that returns soon must not count as settling from its previous arrival
            gate.shownAt.remove(key);
        }
    }

    /** Shows held cubes past their deadline and prunes expired settle entries (once per client tick). */
    public static void tick(ClientLevel level) {
        Gate gate = GATES.get(level);
        if (gate == null) {
            return;
        }
        // The tick advances before deadlines are compared, so a cube held at tick t is shown no
        // later than tick t + 30.
        gate.tick++;
        // Deadlines are enqueued in non-decreasing order, so the loop stops at the first one still
        // in the future. Both queues are dequeued together to stay paired.
        while (!gate.heldOrder.isEmpty() && gate.deadlines.firstLong() <= gate.tick) {
            long key = gate.heldOrder.dequeueLong();
            gate.deadlines.dequeueLong();
            gate.absent.remove(key);
            // The key may already have been shown or dropped, in which case remove() returns false
            // and it is skipped. A cube whose slot is no longer loaded and full is not shown.
            if (gate.held.remove(key) && present(level, CubePos.x(key), CubePos.y(key), CubePos.z(key))) {
                show(gate, level, CubePos.x(key), CubePos.y(key), CubePos.z(key));
            }
        }
        // prune expired entries every 20 ticks so the map does not grow with every cube ever shown
        if (gate.tick % 20 == 0 && !gate.shownAt.isEmpty()) {
            gate.shownAt.long2LongEntrySet().removeIf(e -> gate.tick - e.getLongValue() > MESH_TICKS);
        }
    }

    private static boolean gates(ClientLevel level) {
        // Only the level currently shown by the client is gated.
        return ENABLED && ClientCompat.SODIUM && Minecraft.getInstance().level == level;
    }

    private static void look(Gate gate, ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the player when there is no camera entity.
        Entity camera = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        int vertical = BccConfig.get().verticalViewDistance();
        // A negative server limit means the server sets no limit on vertical distance.
        if (ClientCubicState.serverMaxVerticalDistance >= 0) {
            vertical = Math.min(vertical, ClientCubicState.serverMaxVerticalDistance);
        }
        // The slab starts empty (0..-1) on every look and is filled in only when a ground slab
        // exists.
        gate.slabMin = 0;
        gate.slabMax = -1;
        if (camera == null) {
            // no camera: nothing is near, and the whole column height counts as sent
            gate.cameraX = Integer.MIN_VALUE;
            gate.minY = level.getMinSection();
            // getMaxSection() is exclusive, hence the -1.
            gate.maxY = level.getMaxSection() - 1;
            return;
        }
        gate.cameraX = CubePos.blockToCube(camera.getBlockX());
        gate.cameraY = CubePos.blockToCube(camera.getBlockY());
        gate.cameraZ = CubePos.blockToCube(camera.getBlockZ());
        // the vertical band of cubes sent around the camera
        gate.minY = Math.max(level.getMinSection(), gate.cameraY - vertical);
        // Example: cameraY 5 with vertical 8 gives the band -3..13, clamped to the level's
        // sections.
        gate.maxY = Math.min(level.getMaxSection() - 1, gate.cameraY + vertical);
        if (ClientGroundSlab.has(level)) {
            gate.slabMin = ClientGroundSlab.min();
            gate.slabMax = ClientGroundSlab.max();
        }
    }

    private static boolean near(Gate gate, int x, int y, int z) {
        // Integer.MIN_VALUE marks that there is no camera, so no cube counts as near.
        return gate.cameraX != Integer.MIN_VALUE
                && Math.abs(x - gate.cameraX) <= NEAR
                && Math.abs(y - gate.cameraY) <= NEAR
                && Math.abs(z - gate.cameraZ) <= NEAR;
    }

    /**
     * Whether none of the cube's {@code 26} neighbours is still incomplete. A neighbour is skipped
     * when it lies outside the sent band and the ground slab, when the packet reported it absent,
     * or when its column or slot is not loaded; otherwise it must be a full, materialized cube
     * without pending light.
     */
    private static boolean surrounded(ClientLevel level, Gate gate, int cubeX, int cubeY, int cubeZ, int absentNeighbours) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // one column lookup per (dx, dz)
                LevelChunk chunk = level.getChunkSource().getChunk(cubeX + dx, cubeZ + dz, false);
                CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    int y = cubeY + dy;
                    // a neighbour that is never sent is not waited for
                    boolean sent = y >= gate.minY && y <= gate.maxY;
                    // A neighbour is waited for if it lies in either the sent band or the ground
                    // slab.
                    if (!sent && (y < gate.slabMin || y > gate.slabMax)) {
                        continue;
                    }
                    // reported absent by the packet: not waited for
                    if ((absentNeighbours & 1 << CubePos.neighbourBit(dx, dy, dz)) != 0) {
                        continue;
                    }
                    int index = state == null ? -1 : state.indexOfSectionY(y);
                    // Only a loaded column with a valid slot can block. A missing column or an
                    // out-of-range Y never holds the cube back.
                    if (state != null && state.isValidIndex(index)
                            && (state.status(index) != CubeStatus.FULL
                                || !state.isMaterialized(index)
                                || ClientCubeHandler.isLightPending(level, cubeX + dx, y, cubeZ + dz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean present(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        LevelChunk chunk = level.getChunkSource().getChunk(cubeX, cubeZ, false);
        CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return false;
        }
        int index = state.indexOfSectionY(cubeY);
        // a slot that is not materialized has nothing to render
        return state.isValidIndex(index) && state.isMaterialized(index) && state.status(index) == CubeStatus.FULL;
    }

    /**
     * Gate state for one client level, touched from arrived, left and tick.
     */
    private static final class Gate {
        final LongOpenHashSet held = new LongOpenHashSet();
        /** Per held cube: bit [neighbourBit] set = the packet reported that neighbour absent. */
        final Long2IntOpenHashMap absent = new Long2IntOpenHashMap();
        /** Held cube keys in hold order, paired with {@link #deadlines}. */
        final LongArrayFIFOQueue heldOrder = new LongArrayFIFOQueue();
        /**
         * Each entry is the client tick at which the matching heldOrder key is due to be shown.
         */
        final LongArrayFIFOQueue deadlines = new LongArrayFIFOQueue();
        /** Cube key -> the client tick it was shown. */
        final Long2LongOpenHashMap shownAt = new Long2LongOpenHashMap();
        /**
         * Client ticks counted since this gate was created.
         */
        long tick;
        int cameraX;
        int cameraY;
        int cameraZ;
        int minY;
        int maxY;
        /** Cube Y range of the ground slab, which also counts as sent; empty when min exceeds max. */
        int slabMin;
        /**
         * slabMin 0 with slabMax -1 is the empty slab.
         */
        int slabMax = -1;
    }
}
