package dev.galvimex.bettercubicchunks.mixin.client;

import dev.galvimex.bettercubicchunks.client.ClientGroundSlab;
import dev.galvimex.bettercubicchunks.client.ICubicViewArea;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ViewArea.class)
public abstract class ViewAreaMixin implements ICubicViewArea {

    @Shadow @Final protected Level level;
    @Shadow protected int sectionGridSizeY;
    @Shadow protected int sectionGridSizeX;
    @Shadow protected int sectionGridSizeZ;
    @Shadow public SectionRenderDispatcher.RenderSection[] sections;

    /**
     * This is set again on each setViewDistance call. When it is false, every override here falls
     * through to vanilla.
     */
    @Unique private boolean bcc$cubic;
    @Unique private int bcc$vertical;
    /**
     * This is written only through bcc$setCameraY and is read whenever windowMin is recomputed.
     */
    @Unique private int bcc$cameraSectionY;
    /**
     * This is the lowest section Y of the window. The window covers windowMin up to, but not
     * including, windowMin + sectionGridSizeY.
     */
    @Unique private int bcc$windowMin;

    @Shadow protected abstract int getSectionIndex(int x, int y, int z);

    /**
     * In cubic worlds the grid keeps the vanilla horizontal size and restricts only the vertical:
     * {@code verticalViewDistance + max(verticalViewDistance, renderDistance) + 1} sections, capped
     * at the level's section count. Sections outside this window are not rendered.
     */
    @Inject(method = "setViewDistance", at = @At("TAIL"))
    private void bcc$windowedHeight(int renderDistance, CallbackInfo ci) {
        this.bcc$cubic = CubicDimensions.isCubic(level);
        if (!this.bcc$cubic) return;
        this.bcc$vertical = BccConfig.get().verticalViewDistance();
        // For example, vertical 8 and render distance 12 give 8 + 12 + 1 = 21 sections, capped at
        // the level's section count.
        this.sectionGridSizeY = Math.min(level.getSectionsCount(), bcc$vertical + Math.max(bcc$vertical, renderDistance) + 1);
        // The window depends on the grid height, so it is recomputed after the height changes.
        this.bcc$windowMin = bcc$computeWindowMin();
    }

    @Unique
    private int bcc$computeWindowMin() {
        int levelMinSection = level.getMinSection();
        // By default the window starts bcc$vertical sections below the camera's section.
        int wantedMin = bcc$cameraSectionY - bcc$vertical;

        // While a client ground slab exists, the window may descend towards the slab's bottom,
        // as far as the window can still reach the section above the camera's vertical range.
        if (ClientGroundSlab.has(level)) {
            int slabCeil = bcc$cameraSectionY + bcc$vertical;
            // For example, camera 10, vertical 4 and grid 21 give a ceiling of 14, so the lowest
            // start is 14 - 21 + 1 = -6, raised to the slab minimum if that is higher. The window
            // can only go lower, never higher.
            wantedMin = Math.min(wantedMin,
                    Math.max(ClientGroundSlab.min(), slabCeil - sectionGridSizeY + 1));
        }

        // The clamp keeps windowMin + size at or below getMaxSection(). The outer max keeps the
        // range from being inverted when the grid is as tall as the level.
        return Mth.clamp(wantedMin, levelMinSection, Math.max(levelMinSection, level.getMaxSection() - sectionGridSizeY));
    }

    @Override public boolean bcc$isCubic() { return bcc$cubic; }
    /**
     * Outside cubic worlds this reports the grid height instead of the configured distance.
     */
    @Override public int bcc$verticalDistance() { return bcc$cubic ? bcc$vertical : this.sectionGridSizeY; }
    @Override public void bcc$setCameraY(double cameraY) { bcc$cameraSectionY = SectionPos.posToSectionCoord(cameraY); }
    @Override public int bcc$windowMinSectionY() { return bcc$windowMin; }

    @Override
    public int bcc$updateWindow() {
        if (bcc$cubic) {
            // Outside cubic worlds the stored value is returned unchanged.
            bcc$windowMin = bcc$computeWindowMin();
        }
        return bcc$windowMin;
    }

    @Override
    public boolean bcc$windowMoved() {
        // This only compares and leaves bcc$windowMin as it is.
        return bcc$cubic && bcc$computeWindowMin() != bcc$windowMin;
    }

    @Override public int bcc$windowSize() { return sectionGridSizeY; }
    @Override public int bcc$gridSizeX() { return sectionGridSizeX; }
    @Override public int bcc$gridSizeZ() { return sectionGridSizeZ; }
    @Override public SectionRenderDispatcher.RenderSection[] bcc$sectionArray() { return sections; }

    /**
     * Wraps the grid vertically as well as horizontally: the slot for section {@code sy} is
     * {@code sy mod height}, and its origin is that section's own block coordinate
     * (sy 6 sits at y 96), so moving the window only re-targets slots that leave it.
     */
    @Inject(method = "repositionCamera", at = @At("HEAD"), cancellable = true)
    private void bcc$repositionCubic(double viewEntityX, double viewEntityZ, CallbackInfo ci) {
        if (!bcc$cubic) return;
        // Vanilla repositioning is skipped completely, both horizontally and vertically.
        ci.cancel();
        this.bcc$windowMin = bcc$computeWindowMin();

        int cameraX = Mth.ceil(viewEntityX);
        int cameraZ = Mth.ceil(viewEntityZ);
        int wx = sectionGridSizeX * 16;
        int wz = sectionGridSizeZ * 16;
        // For example, a grid 25 wide gives wx = 400, so camera x = 0 gives startX = -208.
        int startX = cameraX - 8 - wx / 2;
        int startZ = cameraZ - 8 - wz / 2;
        int height = sectionGridSizeY;

        for (int x = 0; x < sectionGridSizeX; ++x) {
            // This picks the one coordinate in [startX, startX + wx) that equals x * 16 modulo wx.
            // With startX = -208, slot 0 gives 0 and slot 24 gives -16.
            int originX = startX + Math.floorMod(x * 16 - startX, wx);
            for (int z = 0; z < sectionGridSizeZ; ++z) {
                int originZ = startZ + Math.floorMod(z * 16 - startZ, wz);
                for (int cy = 0; cy < height; ++cy) {
                    // each slot owns exactly one section coordinate inside the window
                    int originY = SectionPos.sectionToBlockCoord(
                            bcc$windowMin + Math.floorMod(cy - bcc$windowMin, height));
                    SectionRenderDispatcher.RenderSection section = sections[getSectionIndex(x, cy, z)];
                    BlockPos current = section.getOrigin();
                    // Slots that already have the right origin are left alone.
                    if (current.getX() != originX || current.getY() != originY || current.getZ() != originZ) {
                        section.setOrigin(originX, originY, originZ);
                    }
                }
            }
        }
    }

    /** Dirty-marking through the wrapped grid, limited to the vertical window. */
    @Inject(method = "setDirty", at = @At("HEAD"), cancellable = true)
    private void bcc$setDirtyWindowed(int sx, int sy, int sz, boolean playerLayer, CallbackInfo ci) {
        if (!bcc$cubic) return;
        ci.cancel();
        // Marks outside the window are dropped and never reach vanilla.
        if (sy < bcc$windowMin || sy >= bcc$windowMin + sectionGridSizeY) return;

        int x = Math.floorMod(sx, sectionGridSizeX);
        // This matches the slot rule in repositionCamera, since a section sy always lives in slot
        // floorMod(sy, height).
        int y = Math.floorMod(sy, sectionGridSizeY);
        int z = Math.floorMod(sz, sectionGridSizeZ);
        SectionRenderDispatcher.RenderSection section = sections[getSectionIndex(x, y, z)];
        // only mark the slot if it currently holds this section
        if (SectionPos.blockToSectionCoord(section.getOrigin().getY()) == sy) {
            section.setDirty(playerLayer);
        }
    }

    /** Section lookup through the wrapped grid; null outside the vertical window. */
    @Inject(method = "getRenderSectionAt", at = @At("HEAD"), cancellable = true)
    private void bcc$getSectionWindowed(BlockPos pos, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir) {
        if (!bcc$cubic) return;
        int sy = SectionPos.blockToSectionCoord(pos.getY());
        if (sy < bcc$windowMin || sy >= bcc$windowMin + sectionGridSizeY) {
            // Sections outside the window have no slot, so callers get null.
            cir.setReturnValue(null);
            return;
        }
        int x = Math.floorMod(SectionPos.blockToSectionCoord(pos.getX()), sectionGridSizeX);
        int y = Math.floorMod(sy, sectionGridSizeY);
        int z = Math.floorMod(SectionPos.blockToSectionCoord(pos.getZ()), sectionGridSizeZ);
        SectionRenderDispatcher.RenderSection section = sections[getSectionIndex(x, y, z)];
        // the slot is only returned if it currently holds this section
        cir.setReturnValue(SectionPos.blockToSectionCoord(section.getOrigin().getY()) == sy ? section : null);
    }
}
