package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared lookup and cache of DH band level wrappers — used by the server
 * ({@link DhBandTracker}) and the client ({@link DhClientBands}).
 *
 * <p>Plain wrappers and new band wrappers are obtained through the
 * {@link DhHooks.Bridge}.</p>
 */
public final class DhBandRegistry {

    /** band → wrapper; per level (weak). At band 0 the plain wrapper is used directly. */
    private static final Map<Level, Int2ObjectMap<ILevelWrapper>> BANDS = new WeakHashMap<>();

    /** Set on the current thread while the plain wrapper is being resolved through the bridge. */
    private static final ThreadLocal<Boolean> RESOLVING_PLAIN = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private DhBandRegistry() {
    }

    /** True while the plain wrapper of a level is being resolved on this thread. */
    public static boolean resolvingPlain() {
        return RESOLVING_PLAIN.get();
    }

    /** The plain DH wrapper of a level; <code>null</code> without a bridge. */
    @Nullable
    public static ILevelWrapper plainWrapper(Level level) {
        DhHooks.Bridge bridge = DhHooks.bridge();
        if (bridge == null) return null;
        // Other code can call resolvingPlain() to recognise calls made from inside
        // bridge.plainWrapper. The finally clears the flag even when the bridge throws.
        RESOLVING_PLAIN.set(Boolean.TRUE);
        try {
            return bridge.plainWrapper(level);
        } finally {
            RESOLVING_PLAIN.set(Boolean.FALSE);
        }
    }

    /**
     * The wrapper DH sees for this band; <code>null</code> while not even the
     * plain wrapper can be identified. Band 0 is the plain wrapper itself.
     */
    @Nullable
    public static ILevelWrapper wrapper(Level level, int band) {
        return wrapper(level, band, plainWrapper(level));
    }

    /** {@link #wrapper(Level, int)} with a pre-computed plain wrapper. */
    @Nullable
    public static ILevelWrapper wrapper(Level level, int band, @Nullable ILevelWrapper plain) {
        // Band 0 is never cached because it is the plain wrapper itself. Without a plain wrapper
        // no band wrapper can be built, so null is returned.
        if (plain == null || band == 0) return plain;
        // Creation happens under the lock, so concurrent callers asking for the same level and
        // band get the same wrapper.
        synchronized (BANDS) {
            Int2ObjectMap<ILevelWrapper> bands = BANDS.computeIfAbsent(level, l -> new Int2ObjectOpenHashMap<>());
            ILevelWrapper existing = bands.get(band);
            // This is an identity check. Once the plain wrapper of the level is replaced, band
            // wrappers built on the old one are rebuilt instead of reused.
            if (existing instanceof IBccDhBandLevel bandLevel && bandLevel.bcc$base() == plain) {
                return existing;
            }
            // No cached wrapper, or it was built on a different plain wrapper: create a new one.
            ILevelWrapper created = DhHooks.bridge().newBandWrapper(level, plain, band);
            bands.put(band, created);
            return created;
        }
    }

    /** Cache lookup without creating. */
    @Nullable
    public static ILevelWrapper existingBandWrapper(Level level, int band) {
        synchronized (BANDS) {
            Int2ObjectMap<ILevelWrapper> bands = BANDS.get(level);
            // Returns the cached wrapper as it is, even one built on an earlier plain wrapper.
            // Band 0 is never in the cache.
            return bands == null ? null : bands.get(band);
        }
    }

    /** All wrappers this level has active so far (plain + bands). */
    public static List<ILevelWrapper> activeWrappers(Level level) {
        List<ILevelWrapper> result = new ArrayList<>(2);
        // The plain wrapper is resolved outside the lock. The cached band wrappers are added
        // without checking that they sit on it.
        ILevelWrapper plain = plainWrapper(level);
        if (plain != null) result.add(plain);
        synchronized (BANDS) {
            Int2ObjectMap<ILevelWrapper> bands = BANDS.get(level);
            if (bands != null) result.addAll(bands.values());
        }
        return result;
    }

    /** Forgets all band wrappers of a level. */
    public static void forget(Level level) {
        synchronized (BANDS) {
            // The next wrapper() call for this level builds fresh band wrappers.
            BANDS.remove(level);
        }
    }
}
