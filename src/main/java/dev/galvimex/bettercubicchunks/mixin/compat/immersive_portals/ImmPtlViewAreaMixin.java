/*
 * When the view area is cubic, Immersive Portals' full-height columns are replaced by columns that
 * hold only the vertical window. Each column holds gridY sections starting at a base section Y and
 * records that base. A column whose base no longer matches the window is rebuilt the next time
 * bcc$currentColumn reaches it, and its old buffers are released. Presets are flat
 * gridX*gridY*gridZ arrays that share sections with the live columns; repositionCamera clears them
 * whenever the window base moves. Lookups use window-relative Y and wrap X and Z modulo the grid
 * size. Every injection returns early in non-cubic levels, so the original code runs there.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.immersive_portals;

import dev.galvimex.bettercubicchunks.client.ICubicViewArea;
import dev.galvimex.bettercubicchunks.client.compat.IBccImmPtlColumn;
import dev.galvimex.bettercubicchunks.client.compat.IBccImmPtlPreset;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Window-sized portal columns for cubic levels: columns and presets are
 * allocated, centered and indexed like the vertical window.
 */
@Mixin(targets = "qouteall.imm_ptl.core.render.ImmPtlViewArea", remap = false)
public abstract class ImmPtlViewAreaMixin
{
    /**
     * Outer instance needed to construct the inner RenderSection class in bcc$buildColumn.
     */
    @Shadow
    @Final
    private SectionRenderDispatcher factory;

    /**
     * Columns keyed by ChunkPos.asLong of the section X and Z.
     */
    @Shadow
    @Final
    private Long2ObjectOpenHashMap<Object> columnMap;

    /**
     * Cached presets; their arrays point into the columns of one window base, so they are cleared
     * when that base changes.
     */
    @Shadow
    @Final
    private Long2ObjectOpenHashMap<Object> presets;

    /**
     * Window base seen at the last repositionCamera; bcc$lookup measures section Y from it. It
     * starts at Integer.MIN_VALUE, so the first slide normally records a base and clears presets.
     */
    @Unique
    private int bcc$presetBase = Integer.MIN_VALUE;

    @Unique
    private static MethodHandle bcc$setIndex;

    @Unique
    private static MethodHandle bcc$columnConstructor;

    @Unique
    private static MethodHandle bcc$presetConstructor;

    /* Builds the Column and Preset inner classes reflectively, caching their constructors. */
    @Unique
    private static Object bcc$construct(boolean column, SectionRenderDispatcher.RenderSection[] array)
    {
        try
        {
            MethodHandle constructor = column ? bcc$columnConstructor : bcc$presetConstructor;
            // Each handle is resolved on first use; publicLookup can only find a public
            // constructor of a public class.
            if (constructor == null)
            {
                Class<?> type = Class.forName("qouteall.imm_ptl.core.render.ImmPtlViewArea$" + (column ? "Column" : "Preset"));
                constructor = MethodHandles.publicLookup().findConstructor(type,
                    MethodType.methodType(void.class, SectionRenderDispatcher.RenderSection[].class));
                if (column)
                {
                    bcc$columnConstructor = constructor;
                }
                else
                {
                    bcc$presetConstructor = constructor;
                }
            }
            // The single argument is the section array the new Column or Preset wraps.
            return constructor.invoke(array);
        }
        catch (Throwable t)
        {
            // Any failure, including one thrown inside the constructor, is rethrown unchecked, so
            // the caller's createColumn or createPresetByChunkPos fails.
            throw new IllegalStateException("Immersive Portals changed its view area classes", t);
        }
    }

    @Unique
    private boolean bcc$cubic()
    {
        return ((ICubicViewArea) this).bcc$isCubic();
    }

    @Unique
    private int bcc$windowBase()
    {
        return ((ICubicViewArea) this).bcc$windowMinSectionY();
    }

    @Unique
    private int bcc$gridX()
    {
        return ((ICubicViewArea) this).bcc$gridSizeX();
    }

    @Unique
    private int bcc$gridY()
    {
        // The Y extent of the grid is the window height, not the level height.
        return ((ICubicViewArea) this).bcc$windowSize();
    }

    @Unique
    private int bcc$gridZ()
    {
        return ((ICubicViewArea) this).bcc$gridSizeZ();
    }

    /** {@code x + y * gridX + z * gridX * gridY}. */
    @Unique
    private int bcc$index(int x, int y, int z)
    {
        // Example with gridX=4 and gridY=8: index(1,2,3) = (3*8+2)*4+1 = 105, the same as 1 + 2*4
        // + 3*32.
        return (z * this.bcc$gridY() + y) * this.bcc$gridX() + x;
    }

    /* ---- repositionCamera: slide the window ---- */
    @Inject(method = "repositionCamera", at = @At("HEAD"), remap = true)
    private void bcc$slideWindow(double viewEntityX, double viewEntityZ, CallbackInfo ci)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        // The value returned by bcc$updateWindow is used as the new window base; columns are not
        // rebuilt here but lazily in bcc$currentColumn.
        int base = ((ICubicViewArea) this).bcc$updateWindow();
        if (base != this.bcc$presetBase)
        {
            this.bcc$presetBase = base;
            // Old presets would still reference sections laid out for the previous base.
            this.presets.clear();
        }
    }

    /* ---- createColumn: cubic-size the section array ---- */
    @Inject(method = "createColumn", at = @At("HEAD"), cancellable = true)
    private void bcc$createWindowedColumn(long sectionPos, CallbackInfoReturnable<Object> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        cir.setReturnValue(this.bcc$buildColumn(sectionPos, this.bcc$windowBase()));
    }

    @Unique
    private Object bcc$buildColumn(long sectionPos, int base)
    {
        int gridY = this.bcc$gridY();
        // Example with base=-4 and gridY=8: the sections cover section Y -4 to 3, and slot 0 has
        // block origin Y -64.
        SectionRenderDispatcher.RenderSection[] array = new SectionRenderDispatcher.RenderSection[gridY];
        int sectionX = ChunkPos.getX(sectionPos);
        int sectionZ = ChunkPos.getZ(sectionPos);
        for (int i = 0; i < gridY; i++)
        {
            array[i] = this.factory.new RenderSection(0, sectionX << 4, (base + i) << 4, sectionZ << 4);
        }
        Object column = bcc$construct(true, array);
        ((IBccImmPtlColumn) column).bcc$setBase(base);
        return column;
    }

    /**
     * Returns the live column for {@code sectionPos}, rebuilding it when the
     * window base changed; the old sections release their buffers.
     */
    @Unique
    private IBccImmPtlColumn bcc$currentColumn(long sectionPos)
    {
        int base = this.bcc$windowBase();
        Object existing = this.columnMap.get(sectionPos);
        if (existing == null)
        {
            existing = this.bcc$buildColumn(sectionPos, base);
            this.columnMap.put(sectionPos, existing);
        }
        IBccImmPtlColumn column = (IBccImmPtlColumn) existing;
        // The window has moved since this column was built; freeing the old buffers before
        // replacing it keeps them from being dropped while still allocated.
        if (column.bcc$base() != base)
        {
            for (SectionRenderDispatcher.RenderSection old : column.bcc$sections())
            {
                old.releaseBuffers();
            }
            Object rebuilt = this.bcc$buildColumn(sectionPos, base);
            this.columnMap.put(sectionPos, rebuilt);
            column = (IBccImmPtlColumn) rebuilt;
        }
        return column;
    }

    /* ---- rawFetch: array indexing relative to the window base ---- */
    @Inject(method = "rawFetch", at = @At("HEAD"), cancellable = true)
    private void bcc$rawFetchWindowed(int cx, int cy, int cz, long timeMark, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        int base = this.bcc$windowBase();
        // Example with base=-4 and gridY=8: cy=3 maps to slot 7, and cy=4 or cy=-5 returns null
        // without creating a column.
        if (cy < base || cy >= base + this.bcc$gridY())
        {
            cir.setReturnValue(null);
            return;
        }
        IBccImmPtlColumn column = this.bcc$currentColumn(ChunkPos.asLong(cx, cz));
        // Writes timeMark into the column's mark field; rawGet below does not.
        column.bcc$mark(timeMark);
        cir.setReturnValue(column.bcc$sections()[cy - base]);
    }

    /* ---- rawGet: same, without touching the mark ---- */
    @Inject(method = "rawGet", at = @At("HEAD"), cancellable = true)
    private void bcc$rawGetWindowed(int cx, int cy, int cz, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        // Neither creates nor rebuilds a column, and it measures Y from the column's own stored
        // base, so a stale column still answers for the range it was built with.
        Object raw = this.columnMap.get(ChunkPos.asLong(cx, cz));
        if (raw == null)
        {
            cir.setReturnValue(null);
            return;
        }
        IBccImmPtlColumn column = (IBccImmPtlColumn) raw;
        int base = column.bcc$base();
        cir.setReturnValue(cy < base || cy >= base + this.bcc$gridY() ? null : column.bcc$sections()[cy - base]);
    }

    /* ---- provideBuiltChunkByChunkPos: clamped eviction provider ---- */
    @Inject(method = "provideBuiltChunkByChunkPos", at = @At("HEAD"), cancellable = true)
    private void bcc$provideWindowed(int cx, int cy, int cz, CallbackInfoReturnable<SectionRenderDispatcher.RenderSection> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        int base = this.bcc$windowBase();
        IBccImmPtlColumn column = this.bcc$currentColumn(ChunkPos.asLong(cx, cz));
        // Always returns a section. Example with base=-4 and gridY=8: cy=20 gives 24, which is
        // clamped to slot 7, and cy=-10 is clamped to slot 0.
        cir.setReturnValue(column.bcc$sections()[Mth.clamp(cy - base, 0, this.bcc$gridY() - 1)]);
    }

    /* ---- setDirty: window-relative ---- */
    @Inject(method = "setDirty", at = @At("HEAD"), cancellable = true, remap = true)
    private void bcc$setDirtyWindowed(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread, CallbackInfo ci)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        // Cancelled before the range check, so a dirty mark outside the window is dropped rather
        // than passed to the original code.
        ci.cancel();
        int base = this.bcc$windowBase();
        if (sectionY < base || sectionY >= base + this.bcc$gridY())
        {
            return;
        }
        // Can create or rebuild the column before its section is marked dirty.
        this.bcc$currentColumn(ChunkPos.asLong(sectionX, sectionZ)).bcc$sections()[sectionY - base].setDirty(reRenderOnMainThread);
    }

    /* ---- createPresetByChunkPos: cubic grid from live columns ---- */
    @Inject(method = "createPresetByChunkPos", at = @At("HEAD"), cancellable = true)
    private void bcc$createWindowedPreset(int sectionX, int sectionZ, CallbackInfoReturnable<Object> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        int base = this.bcc$windowBase();
        int gridX = this.bcc$gridX();
        int gridY = this.bcc$gridY();
        int gridZ = this.bcc$gridZ();
        SectionRenderDispatcher.RenderSection[] data = new SectionRenderDispatcher.RenderSection[gridX * gridY * gridZ];
        for (int cx = 0; cx < gridX; cx++)
        {
            /* Wrap each grid slot onto the column it holds around the preset center. */
            int xBlockSize = gridX * 16;
            int xStart = (sectionX << 4) - xBlockSize / 2;
            // Slot cx ends up holding the column whose section X is congruent to cx modulo gridX,
            // matching the modulo in bcc$lookup. Example with gridX=4 and sectionX=10: xStart=128,
            // and slots 0 to 3 get px 128, 144, 160, 176, which are sections 8, 9, 10 and 11.
            int px = xStart + Math.floorMod(cx * 16 - xStart, xBlockSize);
            for (int cz = 0; cz < gridZ; cz++)
            {
                int zBlockSize = gridZ * 16;
                int zStart = (sectionZ << 4) - zBlockSize / 2;
                int pz = zStart + Math.floorMod(cz * 16 - zStart, zBlockSize);
                // May create or rebuild columns, so every slot refers to a column at the current
                // base.
                SectionRenderDispatcher.RenderSection[] sections = this.bcc$currentColumn(ChunkPos.asLong(px >> 4, pz >> 4)).bcc$sections();
                for (int cy = 0; cy < gridY; cy++)
                {
                    // References are copied, so the preset and the columns share the same
                    // RenderSection objects.
                    data[this.bcc$index(cx, cy, cz)] = sections[cy];
                }
            }
        }
        Object preset = bcc$construct(false, data);
        ((IBccImmPtlPreset) preset).bcc$setBase(base);
        cir.setReturnValue(preset);
    }

    /* ---- getSectionFromRawArray: cubic lookup math ---- */
    @Inject(method = "getSectionFromRawArray", at = @At("HEAD"), cancellable = true)
    private void bcc$fromRawArrayWindowed(BlockPos sectionOrigin, SectionRenderDispatcher.RenderSection[] sections, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        // No index is written back on this path.
        cir.setReturnValue(this.bcc$lookup(sectionOrigin, sections, false));
    }

    /* ---- getRenderSectionAt: the renderer draw path ---- */
    @Inject(method = "getRenderSectionAt", at = @At("HEAD"), cancellable = true, remap = true)
    private void bcc$atWindowed(BlockPos pos, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir)
    {
        if (!this.bcc$cubic())
        {
            return;
        }
        // Looks up the view area's own section array and records each found section's index for
        // Immersive Portals.
        cir.setReturnValue(this.bcc$lookup(pos, ((ICubicViewArea) this).bcc$isCubic() ? this.bcc$currentSections() : null, true));
    }

    @Unique
    private SectionRenderDispatcher.RenderSection[] bcc$currentSections()
    {
        return ((ICubicViewArea) this).bcc$sectionArray();
    }

    @Unique
    private @Nullable SectionRenderDispatcher.RenderSection bcc$lookup(BlockPos pos, SectionRenderDispatcher.RenderSection @Nullable [] array, boolean setIndex)
    {
        if (array == null)
        {
            return null;
        }
        // Y is measured from the base recorded at the last repositionCamera, which matches the
        // presets built since then.
        int j = SectionPos.blockToSectionCoord(pos.getY()) - this.bcc$presetBase;
        if (j < 0 || j >= this.bcc$gridY())
        {
            return null;
        }
        // positiveModulo keeps negative coordinates in range. Example: section X -1 with gridX=4
        // maps to slot 3.
        int i = Mth.positiveModulo(SectionPos.blockToSectionCoord(pos.getX()), this.bcc$gridX());
        int k = Mth.positiveModulo(SectionPos.blockToSectionCoord(pos.getZ()), this.bcc$gridZ());
        int index = this.bcc$index(i, j, k);
        // Guards an array shorter than the full grid, since the sections array is passed in by the
        // caller.
        if (index < 0 || index >= array.length)
        {
            return null;
        }
        SectionRenderDispatcher.RenderSection result = array[index];
        if (result != null && setIndex)
        {
            // Only found sections get an index, and only on the draw path.
            bcc$portalSetIndex(result, index);
        }
        return result;
    }

    /* Calls the portal_setIndex duck method reflectively; failures are ignored. */
    @Unique
    private static void bcc$portalSetIndex(SectionRenderDispatcher.RenderSection section, int index)
    {
        try
        {
            if (bcc$setIndex == null)
            {
                Class<?> duck = Class.forName("qouteall.imm_ptl.core.ducks.IERenderSection");
                bcc$setIndex = MethodHandles.publicLookup().findVirtual(duck, "portal_setIndex",
                    MethodType.methodType(void.class, int.class));
            }
            // Any failure is swallowed, including a missing class; the section then just keeps
            // whatever index it had.
            bcc$setIndex.invoke(section, index);
        }
        catch (Throwable ignored)
        {
        }
    }
}
