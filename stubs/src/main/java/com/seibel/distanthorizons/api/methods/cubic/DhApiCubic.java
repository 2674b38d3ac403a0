// Stand-in for Distant Horizons' DhApiCubic, not the real one: keeps the providers it is given and records LOD regeneration calls.
package com.seibel.distanthorizons.api.methods.cubic;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

public final class DhApiCubic {
    public static Predicate<Object> cubicLevelPredicate;
    public static ToIntFunction<Object> verticalViewDistanceProvider;
    public static ToIntFunction<Object> realTerrainRadiusProvider;
    public static ToDoubleFunction<Object> globeRadiusProvider;
    public static final List<Regeneration> regenerations = new CopyOnWriteArrayList<>();

    public record Regeneration(IDhApiLevelWrapper levelWrapper, int[] args) {}

    private DhApiCubic() {}

    public static void setCubicLevelPredicate(Predicate<Object> predicate) {
        cubicLevelPredicate = predicate;
    }

    public static void setVerticalViewDistanceProvider(ToIntFunction<Object> provider) {
        verticalViewDistanceProvider = provider;
    }

    public static void setRealTerrainRadiusProvider(ToIntFunction<Object> provider) {
        realTerrainRadiusProvider = provider;
    }

    public static void setGlobeRadiusProvider(ToDoubleFunction<Object> provider) {
        globeRadiusProvider = provider;
    }

    public static void regenerateCubicLods(IDhApiLevelWrapper levelWrapper, int minX, int minZ, int maxX, int maxZ) {
        regenerations.add(new Regeneration(levelWrapper, new int[]{minX, minZ, maxX, maxZ}));
    }

    public static void regenerateCubicLods(IDhApiLevelWrapper levelWrapper, int minX, int minZ, int maxX, int maxZ,
                                           int minY, int maxY) {
        regenerations.add(new Regeneration(levelWrapper, new int[]{minX, minZ, maxX, maxZ, minY, maxY}));
    }

    public static void regenerateCubicLods(IDhApiLevelWrapper levelWrapper, int minX, int minZ, int maxX, int maxZ,
                                           int minY, int maxY, int minDetail, int maxDetail) {
        regenerations.add(new Regeneration(levelWrapper, new int[]{minX, minZ, maxX, maxZ, minY, maxY, minDetail, maxDetail}));
    }

    public static IDhApiBlockStateWrapper tintBlockState(IDhApiBlockStateWrapper blockState, int tint) {
        return blockState;
    }
}
