/*
 * Adapts vanilla column serialization for cubic columns. On write, the section loop is given an
 * empty range and the post-processing lists are replaced by an empty list. At the end of the
 * write, the column's cubic state is stored under "bcc:cubes" and the block entity list is
 * removed. On read in a cubic level, block entities are stripped from the tag before vanilla
 * parses it. Afterwards the stored cubic state is loaded into the column, and a column that the
 * level reports as terrain-stale has its generated cubes queued to be forgotten and four
 * heightmaps re-primed.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkSerializer.class)
public abstract class ChunkSerializerMixin {

    /**
     * Cubic columns keep their sections in cubes, so the column's section loop is skipped by
     * ending it at the minimum light section.
     */
    @ModifyExpressionValue(method = "write",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;getMaxLightSection()I"))
    private static int bcc$skipSections(int original, @Local(argsOnly = true) ChunkAccess chunk, @Local LevelLightEngine lightEngine) {
        // The loop starts at the minimum light section, so an upper bound equal to it gives zero
        // passes; non-cubic columns keep the real bound.
        return ((ICubicColumn) chunk).bcc$isCubic() ? lightEngine.getMinLightSection() : original;
    }

    /**
     * Cubic columns write no post-processing lists of their own.
     */
    @WrapOperation(method = "write", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/storage/ChunkSerializer;packOffsets([Lit/unimi/dsi/fastutil/shorts/ShortList;)Lnet/minecraft/nbt/ListTag;"))
    private static ListTag bcc$skipPostProcessing(
            ShortList[] lists,
            Operation<ListTag> original,
            @Local(argsOnly = true) ChunkAccess chunk) {
        // The key is still written for cubic columns, just empty; other columns call the wrapped
        // packOffsets with the original array.
        return ((ICubicColumn) chunk).bcc$isCubic() ? new ListTag() : original.call(new Object[]{lists});
    }

    /**
     * Runs after the whole tag is built, so the removal undoes the block entity list vanilla just
     * wrote; columns with no cubic state keep the plain vanilla tag.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private static void bcc$writeCubeState(ServerLevel level, ChunkAccess chunk, CallbackInfoReturnable<CompoundTag> cir) {
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        if (state != null) {
            cir.getReturnValue().put("bcc:cubes", state.save());
            // block entities of cubic columns live in block-entity cubes, not in the column tag
            cir.getReturnValue().remove("block_entities");
        }
    }

    /**
     * This is keyed on the level being cubic rather than on the column, and it edits the caller's
     * tag in place before vanilla reads it.
     */
    @Inject(method = "read", at = @At("HEAD"))
    private static void bcc$ignoreColumnBlockEntities(ServerLevel level, PoiManager poiManager, RegionStorageInfo storageInfo,
                                                      ChunkPos pos, CompoundTag data, CallbackInfoReturnable<ProtoChunk> cir) {
        if (((CubicDimensions.ICubicLevel) level).bcc$isCubic()) {
            data.remove("block_entities");
        }
    }

    @Inject(method = "read", at = @At("RETURN"))
    private static void bcc$readCubeState(ServerLevel level, PoiManager poiManager, RegionStorageInfo storageInfo,
                                          ChunkPos pos, CompoundTag data, CallbackInfoReturnable<ProtoChunk> cir) {
        ProtoChunk protoChunk = cir.getReturnValue();
        // When read yields an imposter, the cubic state is taken from the chunk it wraps rather
        // than from the wrapper.
        ChunkAccess chunk = protoChunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : protoChunk;
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        // Tags without a compound under the key, such as columns saved without cubic data, leave
        // the state untouched.
        if (state != null && data.contains("bcc:cubes", Tag.TAG_COMPOUND)) {
            state.load(data.getCompound("bcc:cubes"));

            CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
            // The result of forgetGenerated, which is given the level's current epoch, is passed
            // on so the stored cubes are dropped later rather than during this read.
            if (cubic != null && cubic.terrainStale(pos.x, pos.z, state.terrainEpoch())) {
                // this column predates the last terrain change: forget its generated cubes,
                // then re-prime the column heightmaps
                cubic.forgetStoredCubesLater(pos.x, pos.z, state.forgetGenerated(cubic.terrainEpoch()));
                Heightmap.primeHeightmaps(chunk, EnumSet.of(
                        Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE));
            }
        }
    }
}
