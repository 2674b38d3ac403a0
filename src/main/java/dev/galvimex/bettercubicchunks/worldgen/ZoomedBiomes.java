package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.mixin.core.accessor.BiomeManagerAccessor;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Memoization of {@link BiomeManager#getBiome} per quart cell.
 *
 * <p>Biome zoom resolves each block to one of the eight quart corners around it. A cell is cached
 * as a biome only when all eight of its corners agree, in which case every block in it gets that
 * biome. A cell whose corners disagree is cached as such and every block in it is resolved by the
 * manager, so results match {@link BiomeManager#getBiome} exactly.
 */
public final class ZoomedBiomes implements Function<BlockPos, Holder<Biome>> {
    private static final int SLOTS = 1024;
    /** Marks a cell whose corners disagree. Vanilla's own computation serves those blocks. */
    private static final Object MIXED = new Object();

    private final BiomeManager manager;
    private final BiomeManager.NoiseBiomeSource cells;

    private final int[] slotX = new int[SLOTS];
    private final int[] slotY = new int[SLOTS];
    private final int[] slotZ = new int[SLOTS];
    /** Direct-mapped cell cache; {@code null} marks an empty slot, never a cached entry. */
    private final Object[] slotValue = new Object[SLOTS];

    public ZoomedBiomes(BiomeManager manager) {
        this.manager = manager;
        this.cells = ((BiomeManagerAccessor) manager).bcc$noiseBiomeSource();
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        // The shift floors negatives, so block x 5 maps to cell 0 and block x 1 to cell -1. The
        // cell spans quarts x and x + 1.
        int x = pos.getX() - 2 >> 2;
        int y = pos.getY() - 2 >> 2;
        int z = pos.getZ() - 2 >> 2;
        // This keeps the top 10 bits of the mixed hash as a slot in 0..1023, which relies on SLOTS
        // being a power of two.
        int slot = (x * -1640531535 + y * -2048144789 + z * -1028477387) >>> (32 - Integer.numberOfTrailingZeros(SLOTS));
        Object value = this.slotValue[slot];
        // A colliding cell overwrites the slot. The null test keeps an empty slot from matching
        // cell (0, 0, 0).
        if (value == null || this.slotX[slot] != x || this.slotY[slot] != y || this.slotZ[slot] != z) {
            value = agreed(x, y, z);
            this.slotX[slot] = x;
            this.slotY[slot] = y;
            this.slotZ[slot] = z;
            this.slotValue[slot] = value;
        }
        // Mixed cells always ask the manager, which keeps results exact.
        return value == MIXED ? this.manager.getBiome(pos) : (Holder<Biome>) value;
    }

    private Object agreed(int x, int y, int z) {
        // Corners are compared by reference. A mismatch only sends the cell's blocks to the
        // manager.
        Holder<Biome> first = this.cells.getNoiseBiome(x, y, z);
        for (int corner = 1; corner < 8; corner++) {
            // Bit 2 of corner offsets x, bit 1 offsets y and bit 0 offsets z. Corner 0 is first.
            if (this.cells.getNoiseBiome(x + (corner >> 2), y + ((corner >> 1) & 1), z + (corner & 1)) != first) {
                return MIXED;
            }
        }
        return first;
    }
}
