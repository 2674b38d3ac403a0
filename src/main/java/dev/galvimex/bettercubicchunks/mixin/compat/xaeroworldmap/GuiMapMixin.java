package dev.galvimex.bettercubicchunks.mixin.compat.xaeroworldmap;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.client.map.SurfaceMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Makes Xaero's World Map draw and navigate the surface map. */
@Pseudo
@Mixin(targets = "xaero.map.gui.GuiMap", remap = false)
public abstract class GuiMapMixin
{
     /**
      * Equals 1/512 pixel per block, one of the two zoom constants the zoom-limit hook rewrites.
      * It is the outermost scale at which the region loop still walks the whole grid.
      */
     private static final double WIDEST_WALKED_SCALE = 0.001953125;

     /**
      * INVOKE_ASSIGN runs after getBrightness's result is stored, so the brightness local is
      * already set. With require = 0, a changed target skips this hook instead of failing the
      * load.
      */
     @Inject(method = { "render", "method_25394", "m_88315_" },
             at = @At(value = "INVOKE_ASSIGN", target = "Lxaero/map/MapProcessor;getBrightness()F"),
             require = 0)
     private void bcc$drawTheDescribedSurface(GuiGraphics graphics, int mouseX, int mouseY, float delta,
                                              CallbackInfo ci,
                                              @Local(name = "flooredCameraX") int flooredCameraX,
                                              @Local(name = "flooredCameraZ") int flooredCameraZ,
                                              @Local(name = "leftBorder") double leftBorder,
                                              @Local(name = "rightBorder") double rightBorder,
                                              @Local(name = "topBorder") double topBorder,
                                              @Local(name = "bottomBorder") double bottomBorder,
                                              @Local(name = "brightness") float brightness)
     {
          SurfaceMap map = SurfaceMap.current();
          double scale = bcc$scale(leftBorder, rightBorder);
          // A zero or negative view width makes the scale 0.0; drawing then would pass an infinite
          // blocks-per-pixel value.
          if (map == null || scale <= 0.0) return;

          // The map takes blocks per pixel. For example, a 1920-pixel window spanning 3840 blocks
          // has scale 0.5 and passes 2.0.
          map.draw(graphics.pose().last().pose(), flooredCameraX, flooredCameraZ,
                   leftBorder, topBorder, rightBorder, bottomBorder, 1.0 / scale, brightness, 1.0F);
     }

     /**
      * Once zoomed out past the widest walked scale while the surface map has something to draw,
      * the region loop walks a single region on each axis, the first one, instead of the whole grid.
      */
     @ModifyVariable(method = { "render", "method_25394", "m_88315_" },
                     at = @At("STORE"), name = "maxRegX", require = 0)
     private int bcc$oneRegionAcrossFromFarOut(int maxRegX, @Local(name = "minRegX") int minRegX,
                                               @Local(name = "leftBorder") double leftBorder,
                                               @Local(name = "rightBorder") double rightBorder)
     {
          // Setting the upper bound to the lower bound leaves the loop one region wide. The height
          // uses the same horizontal scale, so both axes switch together.
          return bcc$tooFarOutToWalk(leftBorder, rightBorder) ? minRegX : maxRegX;
     }

     @ModifyVariable(method = { "render", "method_25394", "m_88315_" },
                     at = @At("STORE"), name = "maxRegZ", require = 0)
     private int bcc$oneRegionDownFromFarOut(int maxRegZ, @Local(name = "minRegZ") int minRegZ,
                                             @Local(name = "leftBorder") double leftBorder,
                                             @Local(name = "rightBorder") double rightBorder)
     {
          return bcc$tooFarOutToWalk(leftBorder, rightBorder) ? minRegZ : maxRegZ;
     }

     /**
      * Opens the zoom-out limit to where the whole surface just fits on screen, if that is further
      * out than Xaero's own limit.
      */
     @ModifyConstant(method = "applyZoomLimits",
                     constant = { @Constant(doubleValue = 0.0625), @Constant(doubleValue = WIDEST_WALKED_SCALE) },
                     require = 0)
     private double bcc$zoomOutToTheWholeSurface(double widest)
     {
          // With no surface map, Xaero's own limits stand unchanged.
          SurfaceMap map = SurfaceMap.current();
          if (map == null) return widest;

          Minecraft client = Minecraft.getInstance();
          double whole = map.widestScale(client.getWindow().getWidth(), client.getWindow().getHeight());
          // A smaller scale is further out, so min keeps whichever limit reaches further. Both
          // matched constants get the same result. A NaN answer keeps Xaero's value.
          return !Double.isNaN(whole) ? Math.min(widest, whole) : widest;
     }

     /** On-screen pixels per world block under the given view. */
     private static double bcc$scale(double leftBorder, double rightBorder)
     {
          double blocks = rightBorder - leftBorder;
          // Window width is in pixels. For example, 1920 pixels over 960 blocks gives 2.0. A zero
          // or negative span yields 0.0, which callers read as no usable view.
          return blocks > 0.0 ? Minecraft.getInstance().getWindow().getWidth() / blocks : 0.0;
     }

     /** True once the view is just past the widest walked scale and the surface map has something to draw. */
     private static boolean bcc$tooFarOutToWalk(double leftBorder, double rightBorder)
     {
          double scale = bcc$scale(leftBorder, rightBorder);
          // The 0.999 margin keeps the view at exactly Xaero's widest limit walking normally. In a
          // 1920-pixel window, it trips only once the span exceeds about 984,024 blocks.
          return scale > 0.0 && scale < WIDEST_WALKED_SCALE * 0.999 && SurfaceMap.current() != null;
     }
}
