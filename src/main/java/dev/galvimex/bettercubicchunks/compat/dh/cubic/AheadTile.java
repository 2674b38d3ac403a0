package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The far view made ahead of the players for one tile of 8 x 8 chunks (128 x 128 blocks): per
 * column the floor height, whether water stands on it, its ground block and what stands on it,
 * plus what the decoration kept of the tile's chunks. Columns are indexed {@code (z << 7) + x},
 * local 0..127.
 */
final class AheadTile {
    /** Chunks per tile side. */
    private static final int CHUNKS = 8;

    /** Columns per tile. */
    private static final int CELLS = 128 * 128;

    private static final int FILE_VERSION = 1;

    /** A tile with nothing in it: no land, no memory, no file. */
    static final AheadTile EMPTY = new AheadTile(null, null, null, null, 0, 0, false, null, 0);

    /** What stands on a dry floor: {@code height} blocks from the floor up, the top block from {@code from} on. */
    private record Stand(int height, int from, BlockState top, @Nullable BlockState trunk, @Nullable BlockState cap) {}

    /** Receives what the decoration kept of one chunk. */
    interface MemoryConsumer {
        void accept(int chunkX, int chunkZ, byte[] memory);
    }

    // The column arrays are null only in EMPTY, which has no land and so never reads them.
    private final int[] floor;
    private final boolean[] wet;
    private final BlockState[] ground;
    private final Stand[] stands;
    private final int lowest;
    private final int highest;
    private final boolean land;
    /** Per chunk of the tile and its ring, indexed {@code dx + side * dz}; null when none kept anything. */
    private final byte @Nullable [][] memory;
    private final int side;

    private AheadTile(int[] floor, boolean[] wet, BlockState[] ground, Stand[] stands, int lowest, int highest,
                      boolean land, byte @Nullable [][] memory, int side) {
        this.floor = floor;
        this.wet = wet;
        this.ground = ground;
        this.stands = stands;
        this.lowest = lowest;
        this.highest = highest;
        this.land = land;
        this.memory = memory;
        this.side = side;
    }

    /** Neither land nor memory: such a tile gets no file. */
    boolean isEmpty() {
        return !land && memory == null;
    }

    /** Whether any column of the tile is dry. */
    boolean isLand() {
        return land;
    }

    /** The lowest floor of the tile. */
    int lowest() {
        return lowest;
    }

    /** The highest floor of the tile, or the top of what stands on it. */
    int highest() {
        return highest;
    }

    /**
     * Whether the block is slight: no block to walk on, like plants and thin covers, so that it is
     * looked through for what it stands on.
     */
    static boolean slight(BlockState state) {
        // The same test as the ocean-floor heightmap the floor comes from.
        return !state.blocksMotion();
    }

    /** Hands what the decoration kept of each chunk of the tile and its ring to {@code consumer}. */
    void forEachMemory(int tileX, int tileZ, MemoryConsumer consumer) {
        if (memory == null) {
            return;
        }
        // The memory reaches a ring of chunks beyond the tile on each side.
        int ring = (side - CHUNKS) / 2;
        int x0 = tileX * CHUNKS - ring;
        int z0 = tileZ * CHUNKS - ring;
        for (int dz = 0; dz < side; dz++) {
            for (int dx = 0; dx < side; dx++) {
                byte[] kept = memory[dx + side * dz];
                if (kept != null) {
                    consumer.accept(x0 + dx, z0 + dz, kept);
                }
            }
        }
    }

    /**
     * Refines a dry column the source sampled for the {@code stride x stride} cell at the given local corner: the
     * made floor, ground block and what stands in the cell replace the source's estimate.
     */
    void apply(int localX, int localZ, int stride, LodSurfaceSource.Column column) {
        // The source samples a cell at its centre, so the floor is read there too.
        int centre = ((localZ + stride / 2) << 7) + localX + stride / 2;
        if (!land || wet[centre]) {
            return;
        }
        column.ground = floor[centre];
        // The made floor is dry, so no water stands above it.
        column.water = Math.min(column.water, column.ground);
        if (ground[centre] != null && ground[centre] != column.top) {
            column.top = ground[centre];
            // The source's tint belongs to its own top block.
            column.topTint = -1;
        }
        // From afar the cell shows the tallest thing standing in it.
        int best = -1;
        for (int z = localZ; z < localZ + stride; z++) {
            for (int x = localX; x < localX + stride; x++) {
                int i = (z << 7) + x;
                if (stands[i] != null
                        && (best < 0 || floor[i] + stands[i].height() > floor[best] + stands[best].height())) {
                    best = i;
                }
            }
        }
        column.cover = null;
        column.canopy = 0;
        column.canopyBlock = null;
        column.trunk = 0;
        column.trunkBlock = null;
        column.canopyCap = null;
        column.canopySpans = false;
        if (best < 0) {
            return;
        }
        Stand stand = stands[best];
        // A single block without a cap is a plant on the ground.
        if (stand.height() == 1 && stand.cap() == null) {
            column.cover = stand.top();
            return;
        }
        // Counted from this column's ground, so the top stays as high as it stands.
        column.trunk = Math.max(0, floor[best] + stand.from() - column.ground);
        column.canopy = stand.height() - stand.from();
        column.canopyBlock = stand.top();
        column.trunkBlock = stand.trunk();
        column.canopyCap = stand.cap();
        // The canopy spans more than this column when its block also stands next to it, within
        // the cell or one column beyond it.
        int same = 0;
        for (int z = Math.max(0, localZ - 1); z <= Math.min(127, localZ + stride); z++) {
            for (int x = Math.max(0, localX - 1); x <= Math.min(127, localX + stride); x++) {
                Stand other = stands[(z << 7) + x];
                if (other != null && other.top().getBlock() == stand.top().getBlock()) {
                    same++;
                }
            }
        }
        column.canopySpans = same > 1;
    }

    /** Writes the tile, creating its folder. */
    void write(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // Index 0 means nothing stands there, so the kinds count from 1.
        Map<Stand, Integer> kinds = new LinkedHashMap<>();
        for (Stand stand : stands) {
            if (stand != null) {
                kinds.putIfAbsent(stand, kinds.size() + 1);
            }
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(lowest);
            out.writeInt(highest);
            out.writeInt(kinds.size());
            for (Stand stand : kinds.keySet()) {
                out.writeShort(stand.height());
                out.writeShort(stand.from());
                out.writeInt(id(stand.top()));
                out.writeInt(id(stand.trunk()));
                out.writeInt(id(stand.cap()));
            }
            for (int i = 0; i < CELLS; i++) {
                out.writeInt(floor[i]);
                out.writeBoolean(wet[i]);
                out.writeInt(id(ground[i]));
                out.writeShort(stands[i] == null ? 0 : kinds.get(stands[i]));
            }
            // Side 0: nothing kept.
            out.writeInt(memory == null ? 0 : side);
            if (memory != null) {
                for (byte[] kept : memory) {
                    out.writeInt(kept == null ? -1 : kept.length);
                    if (kept != null) {
                        out.write(kept);
                    }
                }
            }
        }
    }

    /** Reads a tile written by {@link #write}. */
    static AheadTile read(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(raw)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown far view tile version in " + file);
            }
            int lowest = in.readInt();
            int highest = in.readInt();
            Stand[] kinds = new Stand[in.readInt() + 1];
            for (int k = 1; k < kinds.length; k++) {
                kinds[k] = new Stand(in.readShort(), in.readShort(), state(in.readInt()), state(in.readInt()),
                        state(in.readInt()));
            }
            int[] floor = new int[CELLS];
            boolean[] wet = new boolean[CELLS];
            BlockState[] ground = new BlockState[CELLS];
            Stand[] stands = new Stand[CELLS];
            boolean land = false;
            for (int i = 0; i < CELLS; i++) {
                floor[i] = in.readInt();
                wet[i] = in.readBoolean();
                ground[i] = state(in.readInt());
                stands[i] = kinds[in.readShort()];
                land |= !wet[i];
            }
            int side = in.readInt();
            byte[][] memory = null;
            if (side > 0) {
                memory = new byte[side * side][];
                for (int k = 0; k < memory.length; k++) {
                    int length = in.readInt();
                    if (length >= 0) {
                        memory[k] = new byte[length];
                        in.readFully(memory[k]);
                    }
                }
            }
            return new AheadTile(floor, wet, ground, stands, lowest, highest, land, memory, side);
        }
    }

    private static int id(@Nullable BlockState state) {
        return state == null ? -1 : Block.BLOCK_STATE_REGISTRY.getId(state);
    }

    @Nullable
    private static BlockState state(int id) {
        return id < 0 ? null : Block.BLOCK_STATE_REGISTRY.byId(id);
    }

    /**
     * Collects a tile while it is made: {@link #floor}, {@link #wet}, {@link #topBefore} and the range are filled
     * before the decoration, what changed and what stands after it.
     */
    static final class Builder {
        /** First height above the floor block, per column. */
        final int[] floor = new int[CELLS];
        /** Whether water, or another block the floor heightmap skips, lay on the floor before the decoration. */
        final boolean[] wet = new boolean[CELLS];
        /** The floor block before the decoration, or null when it was not generated. */
        final BlockState[] topBefore = new BlockState[CELLS];
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;

        private final BlockState[] ground = new BlockState[CELLS];
        private final Stand[] stands = new Stand[CELLS];
        /** Equal stands are shared, since the same few repeat all over a tile. */
        private final Map<Stand, Stand> kinds = new HashMap<>();
        private byte @Nullable [][] memory;
        private int side;

        /** The decoration changed the floor block of column {@code i}. */
        void groundIs(int i, BlockState state) {
            ground[i] = state;
        }

        /**
         * On the dry floor of column {@code i} stand {@code height} blocks: {@code top} from {@code from} blocks
         * above the floor up, under it {@code trunk}, over it {@code cap}.
         */
        void stands(int i, int height, int from, BlockState top, @Nullable BlockState trunk,
                    @Nullable BlockState cap) {
            stands[i] = kinds.computeIfAbsent(new Stand(height, from, top, trunk, cap), stand -> stand);
            // The redraw of the tile must reach the top of what stands on it.
            highest = Math.max(highest, floor[i] + height);
        }

        /** What the decoration kept, per chunk of the tile and its ring, indexed {@code dx + side * dz}. */
        void remember(byte[][] memory, int side) {
            this.memory = memory;
            this.side = side;
        }

        AheadTile build() {
            boolean land = false;
            for (int i = 0; i < CELLS; i++) {
                // An unchanged floor keeps the block it had before the decoration.
                if (ground[i] == null) {
                    ground[i] = topBefore[i];
                }
                land |= !wet[i];
            }
            return new AheadTile(floor, wet, ground, stands, lowest, highest, land, memory, side);
        }
    }
}
