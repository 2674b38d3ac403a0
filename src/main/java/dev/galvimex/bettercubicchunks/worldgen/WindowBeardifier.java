package dev.galvimex.bettercubicchunks.worldgen;

import dev.galvimex.bettercubicchunks.mixin.core.accessor.BeardifierAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Filters a {@link Beardifier}'s contributors to those that can touch a given Y window.
 *
 * <p>Only the exact {@link Beardifier} class is filtered: a subclass may hold contributors the
 * {@code pieces}/{@code junctions} fields do not fully describe. Such subclasses, and any beardifier
 * whose contributors all reach the window, are returned unchanged.</p>
 */
public final class WindowBeardifier {
    /**
     * Vertical padding, in blocks, added to a contributor's extent before testing it against the window.
     */
    private static final int REACH = 12;

    /**
     * Padding added to both ends of the window, since samplers may read density somewhat outside it.
     */
    private static final int SAMPLING_MARGIN = 16;

    private WindowBeardifier() {}

    /**
     * A beardifier holding only the contributors of {@code beardifier} whose padded vertical extent
     * overlaps {@code [minY, maxY]} widened by the sampling margin, or {@code beardifier} itself when it
     * is a subclass or nothing would be dropped.
     */
    public static Beardifier forWindow(Beardifier beardifier, int minY, int maxY) {
        // The exact class is compared, so any subclass is returned unchanged.
        if (beardifier.getClass() != Beardifier.class) {
            return beardifier;
        }

        BeardifierAccessor access = (BeardifierAccessor) beardifier;
        // These iterators belong to the original beardifier and are consumed here, which is why
        // they are rewound in the finally block.
        ObjectListIterator<Beardifier.Rigid> pieces = access.bcc$pieces();
        ObjectListIterator<JigsawJunction> junctions = access.bcc$junctions();

        int low = minY - SAMPLING_MARGIN;
        int high = maxY + SAMPLING_MARGIN;
        ObjectArrayList<Beardifier.Rigid> keptPieces = new ObjectArrayList<>();
        ObjectArrayList<JigsawJunction> keptJunctions = new ObjectArrayList<>();
        // Every contributor seen is counted, so equality with the kept count below means nothing
        // was dropped.
        int total = 0;

        try {
            while (pieces.hasNext()) {
                Beardifier.Rigid piece = pieces.next();
                total++;
                BoundingBox box = piece.box();
                // The tested extent spans both the box and the ground level, padded by REACH. A
                // window 0..15 tests against -16..31, and a box 40..50 with ground 40 reaches down
                // to 28, so it is kept.
                int ground = box.minY() + piece.groundLevelDelta();
                if (Math.max(box.maxY(), ground) + REACH >= low && Math.min(box.minY(), ground) - REACH <= high) {
                    keptPieces.add(piece);
                }
            }
            while (junctions.hasNext()) {
                JigsawJunction junction = junctions.next();
                total++;
                int ground = junction.getSourceGroundY();
                if (ground + REACH >= low && ground - REACH <= high) {
                    keptJunctions.add(junction);
                }
            }
        } finally {
            // Rewind the shared iterators so the original beardifier stays usable.
            pieces.back(Integer.MAX_VALUE);
            junctions.back(Integer.MAX_VALUE);
        }

        // When nothing is dropped, the same instance is returned instead of an equal copy.
        if (keptPieces.size() + keptJunctions.size() == total) {
            return beardifier;
        }
        return new Beardifier(keptPieces.iterator(), keptJunctions.iterator());
    }
}
