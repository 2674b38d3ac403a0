/*
 * Keeps bulk section access in cubic columns from caching sentinel placeholders: before the
 * per-position section map is consulted, the owning column is looked up and checked, and only real
 * sections or non-cubic columns reach the map.
 */
package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.BulkSectionAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BulkSectionAccess.class)
public abstract class BulkSectionAccessMixin {

    /**
     * Level the bulk access was built on; used here to find the column for each queried position.
     */
    @Shadow
    @Final
    private LevelAccessor level;

    /**
     * In cubic columns, returns null for sections that are still empty sentinels
     * instead of looking them up and caching them in the section map.
     */
    @WrapOperation(method = "getSection(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/chunk/LevelChunkSection;",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;computeIfAbsent(JLit/unimi/dsi/fastutil/longs/Long2ObjectFunction;)Ljava/lang/Object;", remap = false))
    private Object bcc$skipUnloadedCubes(Long2ObjectMap<LevelChunkSection> map, long key, Long2ObjectFunction<LevelChunkSection> fn,
                                         Operation<Object> original, @Local(argsOnly = true) BlockPos pos, @Local(ordinal = 0) int index) {
        // The column is found from the block's x and z converted to section coordinates; the cast
        // below relies on every ChunkAccess carrying the ICubicColumn methods added by the chunk
        // mixin.
        ChunkAccess chunk = this.level.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        if (((ICubicColumn) chunk).bcc$isCubic() && EmptyCubeSection.isSentinel(chunk.getSection(index))) {
            return null;
        }
        // Non-cubic columns and real sections fall through to the usual computeIfAbsent, so the
        // map is filled as before for them.
        return original.call(map, key, fn);
    }
}
