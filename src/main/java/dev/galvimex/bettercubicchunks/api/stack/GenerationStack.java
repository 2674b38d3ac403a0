package dev.galvimex.bettercubicchunks.api.stack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

/**
 * The bands stacked onto one level: an ordered, validated list, bottom first. Bands must not overlap.
 */
public final class GenerationStack {

    private final List<StackedBand> bands;

    public GenerationStack(List<StackedBand> bands) {
        List<StackedBand> sorted = new ArrayList<>(bands);
        // Sorting by minY means each band only needs to be checked against its lower neighbour.
        sorted.sort(Comparator.comparingInt(StackedBand::minY));
        for (int i = 1; i < sorted.size(); i++) {
            // maxY is exclusive, so touching bands pass. For example, [0, 256) followed by [256,
            // 512) is accepted, but a next band starting at 255 throws.
            if (sorted.get(i).minY() < sorted.get(i - 1).maxY()) {
                throw new IllegalArgumentException("Stacked bands overlap: "
                    + sorted.get(i - 1) + " and " + sorted.get(i));
            }
        }
        // The copy is unmodifiable, so bands() can hand it out directly.
        this.bands = List.copyOf(sorted);
    }

    /** The bands, bottom first. */
    public List<StackedBand> bands() {
        return bands;
    }

    public boolean isEmpty() {
        return bands.isEmpty();
    }

    /**
     * The band that contains the world Y, or {@code null} when none does.
     */
    public @Nullable StackedBand bandAtBlockY(int y) {
        // A linear scan bottom-up. Because bands never overlap, at most one band can match.
        for (StackedBand band : bands) {
            if (band.containsWorldY(y)) return band;
        }
        return null;
    }

    public @Nullable StackedBand bandAtSectionY(int sectionY) {
        return bandAtBlockY(SectionPos.sectionToBlockCoord(sectionY));
    }
}
