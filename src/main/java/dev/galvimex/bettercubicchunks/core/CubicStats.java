/*
 * Thread-safe counters and timing totals that the engine's hot paths update directly through
 * public static fields, with summary() reading them all into one log line. Callers increment the
 * AtomicLongs or pass a measured nanosecond duration to Timing.record. Each value is read on its
 * own, so a summary taken while other threads are recording may mix figures from slightly
 * different moments. Timings with no calls, and the DH counters while they are zero, are left out
 * of the line.
 */
package dev.galvimex.bettercubicchunks.core;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Low-overhead counters and timings for the engine's hot paths. Timings are
 * running totals (count / total / max); the mean is total/count.
 */
public final class CubicStats {
    public static final AtomicLong DROPPED_WRITES = new AtomicLong();
    public static final AtomicLong MATERIALIZED_SECTIONS = new AtomicLong();
    public static final AtomicLong CUBES_GENERATED = new AtomicLong();
    public static final AtomicLong CUBES_LOADED = new AtomicLong();
    public static final AtomicLong CUBES_SAVED = new AtomicLong();
    public static final AtomicLong CUBES_SENT = new AtomicLong();
    public static final AtomicLong LIGHT_UPDATES_SENT = new AtomicLong();
    public static final AtomicLong CUBES_RESENT = new AtomicLong();
    /** Light repairs run, and the counts per repair kind (bright/opaque/orphan). */
    public static final AtomicLong LIGHT_REPAIRS = new AtomicLong();
    public static final AtomicLong LIGHT_REPAIR_BRIGHT = new AtomicLong();
    public static final AtomicLong LIGHT_REPAIR_OPAQUE = new AtomicLong();
    public static final AtomicLong LIGHT_REPAIR_ORPHAN = new AtomicLong();
    public static final AtomicLong LIGHT_CLEARED_ON_LOAD = new AtomicLong();

    public static final Timing NOISE = new Timing("noise");
    public static final Timing TERRAIN = new Timing("terrain");
    public static final Timing DECORATE = new Timing("decorate");
    public static final Timing LIGHT = new Timing("light");
    public static final Timing LOAD = new Timing("load");
    public static final Timing APPLY = new Timing("apply");
    public static final Timing DH_LOD = new Timing("dhLod");
    public static final Timing DH_ROUGH = new Timing("dhRough");
    public static final Timing DH_COPY = new Timing("dhCopy");
    public static final Timing DH_ENCODE = new Timing("dhEncode");
    public static final AtomicLong DH_UNCHANGED = new AtomicLong();
    public static final AtomicLong DH_SKIPPED = new AtomicLong();
    public static final AtomicLong DH_AIR = new AtomicLong();
    public static final AtomicLong DH_DEFERRED = new AtomicLong();

    /** Ordered for a stable summary line. */
    private static final Timing[] TIMINGS = {
            NOISE, TERRAIN, DECORATE, LIGHT, LOAD, APPLY, DH_LOD, DH_ROUGH, DH_COPY, DH_ENCODE
    };

    private CubicStats() {
    }

    public static final class Timing {
        private final String name;
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong nanos = new AtomicLong();
        /**
         * Starts at 0, so the reported max is never below zero even if only negative durations
         * were recorded.
         */
        private final AtomicLong maxNanos = new AtomicLong();
        /** Optional cube-count total, for an average-cubes-per-call figure. */
        private final AtomicLong units = new AtomicLong();

        Timing(String name) {
            this.name = name;
        }

        public void record(long durationNanos) {
            // The three updates are separate atomics, so a concurrent reader can see the new count
            // before its nanos are added, which briefly skews the average.
            count.incrementAndGet();
            nanos.addAndGet(durationNanos);
            // accumulateAndGet retries until it wins, so concurrent calls cannot lose a larger
            // maximum.
            maxNanos.accumulateAndGet(durationNanos, Math::max);
        }

        /** Record one timed call that covered {@code cubes} cubes (for an avg-cubes/call). */
        public void record(long durationNanos, int cubes) {
            record(durationNanos);
            // Only this overload adds to units, but both add to count. Mixing them on one timing
            // lowers the cubes figure: record(t, 8) then record(t) gives 8 / 2 = 4.0.
            units.addAndGet(cubes);
        }

        public long count() {
            return count.get();
        }

        public double averageMillis() {
            long c = count.get();
            // The zero check avoids dividing by zero before any call. For example, 3,000,000 ns
            // over 2 calls gives 1.5 ms.
            return c == 0 ? 0.0 : (nanos.get() / 1.0e6) / c;
        }

        public double maxMillis() {
            return maxNanos.get() / 1.0e6;
        }

        @Override
        public String toString() {
            // The cubes field appears only after some call has covered a positive cube count;
            // calls that covered zero cubes leave it hidden.
            long covered = units.get();
            if (covered > 0) {
                // Locale.ROOT keeps the decimal separator as '.' whatever the default locale is.
                return String.format(Locale.ROOT, "%s[n=%d avg=%.2fms max=%.1fms cubes=%.1f]",
                        name, count(), averageMillis(), maxMillis(),
                        (double) covered / Math.max(1, count()));
            }
            return String.format(Locale.ROOT, "%s[n=%d avg=%.2fms max=%.1fms]",
                    name, count(), averageMillis(), maxMillis());
        }
    }

    /** One-line summary of all counters and the timings that have run. */
    public static String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append("materialized=").append(MATERIALIZED_SECTIONS.get())
                .append(" generated=").append(CUBES_GENERATED.get())
                .append(" loaded=").append(CUBES_LOADED.get())
                .append(" saved=").append(CUBES_SAVED.get())
                .append(" sent=").append(CUBES_SENT.get())
                .append(" lightUpdates=").append(LIGHT_UPDATES_SENT.get())
                .append(" resent=").append(CUBES_RESENT.get())
                .append(" droppedWrites=").append(DROPPED_WRITES.get())
                .append(" lightRepairs=").append(LIGHT_REPAIRS.get())
                .append('/').append(LIGHT_REPAIR_BRIGHT.get())
                .append('/').append(LIGHT_REPAIR_OPAQUE.get())
                .append('/').append(LIGHT_REPAIR_ORPHAN.get())
                .append(" lightCleared=").append(LIGHT_CLEARED_ON_LOAD.get());
        // All three DH counters are printed together once any one of them is nonzero.
        if (DH_SKIPPED.get() > 0 || DH_AIR.get() > 0 || DH_DEFERRED.get() > 0) {
            sb.append(" dhSkipped=").append(DH_SKIPPED.get())
                    .append(" dhAir=").append(DH_AIR.get())
                    .append(" dhDeferred=").append(DH_DEFERRED.get());
        }
        // Printed on its own, independent of the DH group above.
        if (DH_UNCHANGED.get() > 0) {
            sb.append(" dhUnchanged=").append(DH_UNCHANGED.get());
        }
        // The order of TIMINGS fixes the order of the output, and timings with no recorded calls
        // are skipped.
        for (Timing timing : TIMINGS) {
            if (timing.count() > 0) {
                sb.append(' ').append(timing);
            }
        }
        return sb.toString();
    }
}
