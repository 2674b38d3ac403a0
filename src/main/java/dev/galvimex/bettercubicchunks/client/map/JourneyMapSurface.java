package dev.galvimex.bettercubicchunks.client.map;

import com.mojang.blaze3d.platform.Window;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix4f;

/**
 * Glue between the whole-world map and JourneyMap's own map. JourneyMap's classes are reached by name and reflection
 * rather than imported.
 */
public final class JourneyMapSurface {
    private static final String FULL_SCREEN_MAP = "journeymap.client.ui.fullscreen.Fullscreen";

    /** Zoom levels at or below this count as JourneyMap being zoomed out as far as it goes. */
    private static final int WIDEST_ZOOM = 2;

    /** Block width that JourneyMap's zoom is measured against. */
    private static final double REGION_BLOCKS = 512.0;

    /** How long the last drawn view stays usable after the map was last drawn. */
    private static final long VIEW_KEPT_MS = 2000;

    // The view JourneyMap's full-screen map was last drawn with.
    private static int zoom = Integer.MAX_VALUE;
    private static double centerX;
    private static double centerZ;
    private static long drawnAtMs;

    private static boolean warned;

    private JourneyMapSurface() {}

    /**
     * Draws the surface under JourneyMap's map, laid out so a block lands where JourneyMap would put it. Does nothing
     * unless JourneyMap's full-screen map is open, and draws nothing when there is no surface map.
     */
    public static void drawUnder(GuiGraphics graphics, int zoom, double centerX, double centerZ,
                                 double offsetX, double offsetZ, float opacity) {
        Minecraft client = Minecraft.getInstance();
        // A zoom of 0 or less is never recorded, which keeps the divisions by zoom below away from
        // zero. The screen is matched by class name, so JourneyMap's classes need not be on the
        // classpath.
        if (zoom <= 0 || client.screen == null || !FULL_SCREEN_MAP.equals(client.screen.getClass().getName())) {
            return;
        }
        // The view is recorded even when there is no surface map, so it always reflects
        // JourneyMap's last full-screen draw.
        JourneyMapSurface.zoom = zoom;
        JourneyMapSurface.centerX = centerX;
        JourneyMapSurface.centerZ = centerZ;
        drawnAtMs = System.currentTimeMillis();

        SurfaceMap map = SurfaceMap.current();
        if (map == null) {
            return;
        }
        Window window = client.getWindow();
        // Pixels per block at this zoom, with the map's centre placed at the middle of the window plus the offset.
        float scale = (float) (zoom / REGION_BLOCKS);
        double left = window.getScreenWidth() / 2.0 + offsetX;
        double top = window.getScreenHeight() / 2.0 + offsetZ;
        Matrix4f pose = new Matrix4f(graphics.pose().last().pose()).translate((float) left, (float) top, 0).scale(scale, scale, 1);
        // These bounds are the blocks at the window's edges. For example, with zoom 256 (scale
        // 0.5), a window 800 wide and no offset, left is 400, so x runs from centerX - 800 to
        // centerX + 800.
        map.draw(pose, centerX, centerZ,
                centerX - left / scale,
                centerZ - top / scale,
                centerX + (window.getScreenWidth() - left) / scale,
                centerZ + (window.getScreenHeight() - top) / scale,
                REGION_BLOCKS / zoom, 1, opacity);
    }

    /**
     * Opens the whole-world map in place of zooming JourneyMap out further, when JourneyMap is at its widest zoom and
     * the whole-world map can show more. Returns whether it did.
     */
    public static boolean furtherOut(Screen mapScreen) {
        Minecraft client = Minecraft.getInstance();
        // The view must have been drawn recently and JourneyMap's map must still be the open screen.
        if (zoom > WIDEST_ZOOM || System.currentTimeMillis() - drawnAtMs > VIEW_KEPT_MS || client.screen != mapScreen) {
            return false;
        }
        SurfaceMap map = SurfaceMap.current();
        if (map == null) {
            return false;
        }
        double scale = zoom / REGION_BLOCKS;
        double whole = map.widestScale(client.getWindow().getWidth(), client.getWindow().getHeight());
        // NaN means the surface map has no widest scale. The whole-world map opens only when it
        // can go strictly further out than the current view.
        if (Double.isNaN(whole) || whole >= scale) {
            return false;
        }
        // The whole-world map opens a step further out than JourneyMap's view and returns to it on the way back.
        double fromX = centerX;
        double fromZ = centerZ;
        // This opens one 1.25 step further out. For example, a scale of 0.004 pixels per block
        // opens at 0.0032.
        client.setScreen(new SurfaceMapScreen(fromX, fromZ, scale / 1.25, scale,
                (blockX, blockZ) -> backTo(mapScreen, blockX - fromX, blockZ - fromZ)));
        return true;
    }

    /**
     * Whether JourneyMap may paint a chunk's tile: always when there is no level, the chunk is not loaded or the task
     * maps caves, otherwise only when the chunk's surface is known.
     */
    public static boolean mayPaint(Object task, ChunkPos coord) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return true;
        }
        // Passing false fetches only a loaded chunk and never loads one; null means the chunk is
        // not loaded.
        LevelChunk chunk = level.getChunkSource().getChunk(coord.x, coord.z, false);
        return chunk == null || paintsCaves(task) || MappedSurface.isKnown(chunk);
    }

    // The map type is read off the task by reflection; the lookup is done once and cached.
    private static volatile Field taskMapType;
    private static volatile Method mapTypeIsUnderground;
    private static volatile boolean taskLookupFailed;

    private static boolean paintsCaves(Object task) {
        if (taskLookupFailed) {
            return true;
        }
        try {
            Field field = taskMapType;
            if (field == null) {
                // The mapType field is declared on BaseMapTask, somewhere above the task's own class.
                Class<?> type = task.getClass();
                while (type != null && !type.getName().equals("journeymap.client.task.multi.BaseMapTask")) {
                    type = type.getSuperclass();
                }
                if (type == null) {
                    throw new NoSuchFieldException("no BaseMapTask above " + task.getClass().getName());
                }
                field = type.getDeclaredField("mapType");
                field.setAccessible(true);
                mapTypeIsUnderground = field.getType().getMethod("isUnderground");
                // The field is stored last. Another thread that sees it non-null through this
                // volatile also sees the method stored just before.
                taskMapType = field;
            }
            Object mapType = field.get(task);
            // A task with no map type is left to paint as a cave map would.
            return mapType == null || (boolean) mapTypeIsUnderground.invoke(mapType);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Not looked up again; every task is then treated as a cave map and left to paint as it does.
            taskLookupFailed = true;
            BetterCubicChunks.LOGGER.warn("JourneyMap: could not tell what kind of map a task paints; its mapping is left as it is", e);
            return true;
        }
    }

    private static void backTo(Screen mapScreen, double moveX, double moveZ) {
        // Moves JourneyMap's map to where the whole-world map was looking, then reopens it.
        try {
            mapScreen.getClass().getMethod("moveCanvas", double.class, double.class).invoke(mapScreen, moveX, moveZ);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                BetterCubicChunks.LOGGER.warn("JourneyMap's map could not be moved to where the whole-world map was looking", e);
            }
        }
        // JourneyMap's map is reopened even when moving it failed.
        Minecraft.getInstance().setScreen(mapScreen);
    }
}
