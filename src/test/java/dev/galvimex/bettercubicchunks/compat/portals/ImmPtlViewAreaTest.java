/*
 * Checks Immersive Portals' view area in a cubic client level from -2048 up to 2048. A
 * LevelRenderer gets the level, and its private viewArea is read by reflection to confirm it is an
 * ImmPtlViewArea. At two camera heights a frame is rendered, and the vertical window's bottom must
 * equal the camera's section minus the vertical distance. Every render section must then sit
 * inside that window.
 */
package dev.galvimex.bettercubicchunks.compat.portals;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.client.ICubicViewArea;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.render.ImmPtlViewArea;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"immersive_portals"})
class ImmPtlViewAreaTest {
    @Test
    void thePortalViewAreaKeepsTheVerticalWindowAroundTheCameraAsItMoves() throws Exception {
        ClientLevel level = CubeWorlds.client("cubes", -2048, 4096);
        ClientWorldLoader.isInitialized = true;
        LevelRenderer renderer = new LevelRenderer();
        renderer.setLevel(level);
        // viewArea is private in LevelRenderer, so it is read by reflection.
        Field field = LevelRenderer.class.getDeclaredField("viewArea");
        field.setAccessible(true);
        ViewArea area = assertInstanceOf(ImmPtlViewArea.class, field.get(renderer));
        ICubicViewArea cubic = (ICubicViewArea) area;
        Camera camera = new Camera();
        for (double y : new double[] {1000, -600}) {
            camera.setPosition(new Vec3(8, y, 8));
            renderer.renderLevel(camera);
            // The window's bottom, from the floored section of the camera Y. 1000 gives section 62
            // and -600 gives section -38.
            int min = SectionPos.posToSectionCoord(y) - cubic.bcc$verticalDistance();
            assertEquals(min, cubic.bcc$windowMinSectionY(), "camera at " + y);
            for (SectionRenderDispatcher.RenderSection section : area.sections) {
                int sy = SectionPos.blockToSectionCoord(section.getOrigin().getY());
                // The window covers min up to min + windowSize, exclusive.
                assertTrue(sy >= min && sy < min + cubic.bcc$windowSize(), "section " + sy + " for camera at " + y);
            }
        }
    }
}
