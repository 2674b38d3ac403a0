// Stand-in for Minecraft's SurfaceRules, not the real one: the rule source type, the rule context and rule sequences.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    public interface RuleSource {
    }

    protected interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    record SequenceRule(List<SurfaceRule> rules) implements SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            for (SurfaceRule rule : rules) {
                BlockState state = rule.tryApply(x, y, z);
                if (state != null) return state;
            }
            return null;
        }
    }

    protected static final class Context {
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Supplier<Holder<Biome>> biome;

        protected Context(Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.biomeGetter = biomeGetter;
        }

        /**
         * Only resets the lazily memoized biome; the stone depths and water height the game keeps
         * here are dropped.
         */
        protected void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int blockX, int blockY, int blockZ) {
            this.biome = Suppliers.memoize(() -> biomeGetter.apply(pos.set(blockX, blockY, blockZ)));
        }
    }
}
