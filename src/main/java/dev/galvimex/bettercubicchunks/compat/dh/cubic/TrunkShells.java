package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Reads the horizontal direction of block states that carry a {@code coredir} property. Matched by
 * property name, not by block class.
 */
final class TrunkShells {
    /** Marks a state without a horizontal {@code coredir} direction. */
    static final int NONE = Integer.MIN_VALUE;

    /** Cached offset per block state, guarded by synchronizing on the map itself. */
    private static final Map<BlockState, Integer> OFFSETS = new IdentityHashMap<>();

    private TrunkShells() {}

    /**
     * The packed {@code (dx + 1) * 3 + (dz + 1)} offset this state points its core at, or {@link #NONE}.
     */
    static int offset(BlockState state) {
        // Only the map accesses are locked; the property scan runs unlocked, so two threads can
        // compute the same state at once. Both get the same result, so the second put just stores
        // an equal value.
        synchronized (OFFSETS) {
            Integer known = OFFSETS.get(state);
            if (known != null) {
                return known;
            }
        }
        // NONE is cached as well, so a state without the property is scanned only once.
        int offset = NONE;
        for (Property<?> property : state.getProperties()) {
            if (!"coredir".equals(property.getName())) {
                continue;
            }
            Object value = state.getValue(property);
            String name = value instanceof StringRepresentable named
                ? named.getSerializedName() : String.valueOf(value).toLowerCase(Locale.ROOT);
            // East is tested before west, and south before north: a name containing both letters
            // of a pair takes the first one.
            int dx = name.contains("e") ? 1 : name.contains("w") ? -1 : 0;
            int dz = name.contains("s") ? 1 : name.contains("n") ? -1 : 0;
            // Only short compass names such as "ne" or "w" count; longer names like "down" contain
            // those letters too.
            if (name.length() <= 2 && (dx != 0 || dz != 0)) {
                // Packs into 0..8, and 4 (no direction) is never stored. For example "ne" gives dx
                // = 1, dz = -1, so (1 + 1) * 3 + (-1 + 1) = 6; dx(6) = 1, dz(6) = -1.
                offset = (dx + 1) * 3 + (dz + 1);
            }
            // Only the first property named coredir is read, whether or not its value gave a
            // direction.
            break;
        }
        synchronized (OFFSETS) {
            OFFSETS.put(state, offset);
        }
        return offset;
    }

    /** The x part (-1..+1) of an {@linkplain #offset offset}. */
    static int dx(int offset) {
        // Only valid for offsets 0..8. Callers compare against NONE first, because NONE gives no
        // value in -1..+1 here.
        return offset / 3 - 1;
    }

    /** The z part (-1..+1) of an {@linkplain #offset offset}. */
    static int dz(int offset) {
        return offset % 3 - 1;
    }
}
