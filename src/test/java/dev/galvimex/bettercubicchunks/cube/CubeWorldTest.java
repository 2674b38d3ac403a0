/*
 * Tests CubeWorldSettings defaults, sanitizing and derived sizes, then GravityField and
 * GravityPhysics.updateFrame on a small Body entity. A Fabric server loader is launched first, as
 * the test name ties the defaults to the config. GravityFields.clientResolver returns whichever
 * field sits in a one-element array, so the test can switch from six-face to central gravity
 * midway and watch which CubeFrame and tilt updateFrame gives the body.
 */
package dev.galvimex.bettercubicchunks.cube;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityFields;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityPhysics;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeWorldTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void startFabric() {
        FabricLoaderImpl.launch(game, EnvType.SERVER, Set.of());
    }

    @Test
    void defaultsComeFromTheConfigAndSanitisingClamps() {
        CubeWorldSettings defaults = CubeWorldSettings.defaults();
        assertEquals(new CubeWorldSettings(CubeWorldSettings.maxSize(), 60, GravityMode.CENTRAL, 50, true, true, 0), defaults);
        // The defaults are already in range, so sanitized() returns the same instance, not a copy.
        assertSame(defaults, defaults.sanitized());

        // Worked clamp: size 301 becomes 512, fill -1 becomes 60, a null mode becomes CENTRAL, 400
        // becomes 100, and the last value 90 becomes 25.
        CubeWorldSettings raw = new CubeWorldSettings(301, -1, null, 400, true, false, 90).sanitized();
        assertEquals(new CubeWorldSettings(512, 60, GravityMode.CENTRAL, 100, true, false, 25), raw);
        // withSize and withFillPercent clamp too: 1001 is capped at 1000 and fill 1 is raised to
        // 10.
        assertEquals(1000, raw.withSize(1001).size());
        assertEquals(10, raw.withFillPercent(1).fillPercent());
        // Size 1000 at fill 50: a land block of half 250, a shell of 250, relief of 62.
        CubeWorldSettings world = new CubeWorldSettings(1000, 50, GravityMode.CENTRAL, 40, true, true, 0);
        assertEquals(250, world.solidHalf());
        assertEquals(62, world.terrainHeight());
        assertEquals(100.0, world.gravityCylinderRadius());
    }

    @Test
    void framesSwitchPastTheMarginAndCentralGravityBendsOutsideTheCylinder() {
        // Both fields use the same 1000-block world, so only the gravity mode differs between
        // them.
        GravityField six = new GravityField(new CubeWorldSettings(1000, 50, GravityMode.SIX_FACES, 40, true, true, 0));
        GravityField central = new GravityField(new CubeWorldSettings(1000, 50, GravityMode.CENTRAL, 40, true, true, 0));
        GravityField[] active = {six};
        // The level argument is ignored, so every lookup returns the field currently in active[0].
        GravityFields.clientResolver = level -> active[0];
        // A level whose chunk source is null is just enough to construct the entity.
        Body body = new Body(new Level(null, null, true) {
            @Override
            public ChunkSource getChunkSource() {
                return null;
            }
        });

        // Worked frame switch: when x leads y by 0.04 the body stays UP, at 0.06 it turns EAST,
        // and once EAST, y leading x by 0.04 does not switch it back.
        body.setPos(10.04, 10.0, 0.0);
        GravityPhysics.updateFrame(body);
        assertEquals(CubeFrame.UP, body.frame);
        body.setPos(10.06, 10.0, 0.0);
        GravityPhysics.updateFrame(body);
        assertEquals(CubeFrame.EAST, body.frame);
        body.setPos(10.0, 10.04, 0.0);
        GravityPhysics.updateFrame(body);
        assertEquals(CubeFrame.EAST, body.frame);
        // Six-face gravity sets no tilt.
        assertNull(body.tilt);

        // Moving along z at x 0 and y 300, the central blend is 0 at 50, 0.5 at 175 and 1 at 400.
        assertEquals(0.0, central.blend(0, 300, 50));
        assertEquals(0.5, central.blend(0, 300, 175), 1e-9);
        assertEquals(1.0, central.blend(0, 300, 400));
        // The pull at the halfway point has unit length and points toward lower y and lower z.
        Vec3 down = central.direction(0, 300, 175);
        assertEquals(1.0, down.length(), 1e-9);
        assertTrue(down.y < 0 && down.z < 0);
        // Six-face gravity never blends.
        assertEquals(0.0, six.blend(0, 300, 175));

        active[0] = central;
        body.setPos(0.0, 300.0, 50.0);
        GravityPhysics.updateFrame(body);
        // At z 50 the body is inside the central cylinder, so it keeps UP with no tilt; at z 175
        // the partial blend gives it a tilt.
        assertEquals(CubeFrame.UP, body.frame);
        assertNull(body.tilt);
        body.setPos(0.0, 300.0, 175.0);
        GravityPhysics.updateFrame(body);
        assertNotNull(body.tilt);
    }

    /**
     * A bare entity that keeps frame and tilt in plain fields, so the test can read what
     * updateFrame wrote; the entity type passed to super is null.
     */
    private static final class Body extends Entity implements GravityEntity {
        CubeFrame frame = CubeFrame.UP;
        Vec3 tilt;

        Body(Level level) {
            super(null, level);
        }

        @Override
        public CubeFrame bcc$frame() {
            return frame;
        }

        @Override
        public void bcc$setFrame(CubeFrame frame) {
            this.frame = frame;
        }

        @Override
        public Vec3 bcc$tilt() {
            return tilt;
        }

        @Override
        public void bcc$setTilt(Vec3 tilt) {
            this.tilt = tilt;
        }
    }
}
