/*
 * Wraps a position-to-biome lookup as a Guava Supplier with a one-value cache. at stores
 * coordinates and clears the cached holder, and get sets the shared MutableBlockPos to those
 * coordinates and runs the lookup only while nothing is cached.
 */
package dev.galvimex.bettercubicchunks.worldgen;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the biome for one block only when something asks, and keeps it until re-aimed with {@link #at}.
 */
public final class LazyBiome implements Supplier<Holder<Biome>> {
    private final Function<BlockPos, Holder<Biome>> lookup;
    private final BlockPos.MutableBlockPos pos;
    private int x;
    private int y;
    private int z;
    @Nullable
    private Holder<Biome> biome;

    public LazyBiome(Function<BlockPos, Holder<Biome>> lookup, BlockPos.MutableBlockPos pos) {
        this.lookup = lookup;
        this.pos = pos;
    }

    public LazyBiome at(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = null;
        return this;
    }

    @Override
    public Holder<Biome> get() {
        Holder<Biome> found = this.biome;
        // A lookup that returns null is run again on the next get.
        if (found == null) {
            found = this.lookup.apply(this.pos.set(this.x, this.y, this.z));
            this.biome = found;
        }
        return found;
    }
}
