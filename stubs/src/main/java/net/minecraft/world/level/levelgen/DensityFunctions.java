// Stand-in for Minecraft's DensityFunctions, not the real one: holder, marker and spline wrappers.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public void fillArray(double[] array, ContextProvider contextProvider) {
            function.value().fillArray(array, contextProvider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // Returns null, unlike the game, where every density function gives its codec.
            return null;
        }
    }

    public interface BeardifierOrMarker extends DensityFunction {
        @Override
        default void fillArray(double[] array, ContextProvider contextProvider) {
            contextProvider.fillAllDirectly(array, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return null;
        }
    }

    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();
    }

    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public enum Type implements StringRepresentable {
            Interpolated("interpolated"),
            FlatCache("flat_cache"),
            Cache2D("cache_2d"),
            CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            @Override
            public String getSerializedName() {
                return name;
            }
        }

        @Override
        public double compute(FunctionContext context) {
            return wrapped.compute(context);
        }

        @Override
        public void fillArray(double[] array, ContextProvider contextProvider) {
            wrapped.fillArray(array, contextProvider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return null;
        }
    }

    public record Spline(CubicSpline<Spline.Point, Spline.Coordinate> spline) implements DensityFunction {
        public record Point(FunctionContext context) {
        }

        public record Coordinate(Holder<DensityFunction> function) {
        }

        @Override
        public double compute(FunctionContext context) {
            return 0.0;
        }

        @Override
        public void fillArray(double[] array, ContextProvider contextProvider) {
            contextProvider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return null;
        }
    }
}
