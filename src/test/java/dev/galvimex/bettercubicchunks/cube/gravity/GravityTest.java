/*
 * Client-side gravity tests for the local player on a cube world's east face. cubeWorld builds the
 * client level, sets GravityFields.clientResolver to one field for every level, and feeds
 * ClientCubeHandler a column payload and then one cube payload with a serialised section. Only
 * after that are the player placed and ticked. The tests check the frame, falling toward the face,
 * the hitbox, the pick ray, the launch velocity of a projectile, whether a plant can stay put, and
 * the screen-overlay block, under EAST-frame or CENTRAL-tilt gravity.
 */
package dev.galvimex.bettercubicchunks.cube.gravity;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityField;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The client's player on the east face of a 512-block cube world, moving, falling, aiming and shooting as the client ticks it. */
@ExtendWith(InGame.class)
@InGame.Client
class GravityTest {
    /**
     * Replaced by each call to cubeWorld; the tests spawn entities and look up blocks in it.
     */
    private ClientLevel level;

    /** A cube world of the given gravity on the client, holding the cube of the east face at (300, y, 8) with the given blocks. */
    private void cubeWorld(GravityMode mode, int y, Map<BlockPos, Block> blocks) {
        level = CubeWorlds.client("cubes", -256, 512);
        // The cube world size is 512, with both boolean settings off.
        GravityField field = new GravityField(new CubeWorldSettings(512, 50, mode, 50, false, false, 0));
        GravityFields.clientResolver = any -> field;
        // Column 18, 0 covers block x 288 to 303 and z 0 to 15, so it holds x 300 and z 8; both
        // ground values are unknown.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(level.dimension(), 18, 0, new CompoundTag(),
                CubicColumnPayload.GROUND_UNKNOWN, CubicColumnPayload.GROUND_UNKNOWN));
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        LevelChunkSection section = new LevelChunkSection(biomes);
        // & 15 turns world coordinates into section-local ones, for example 300 & 15 = 12.
        blocks.forEach((pos, block) -> section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, block.defaultBlockState()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The section is written to bytes the way a cube payload carries it.
        section.write(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // Cube key 18, y >> 4, 0: y 8 is cube 0 and y 100 is cube 6. No light, no block entities
        // and no absent neighbours.
        ClientCubeHandler.handleCubeData(new CubeDataPayload(level.dimension(), CubePos.asLong(18, y >> 4, 0),
                bytes, Optional.empty(), Optional.empty(), List.of(), 0));
    }

    /** The client's player at (300.5, y, 8.5), looking up along world Y, after one tick. */
    private LocalPlayer playerOnTheEastFace(GravityMode mode, double y) {
        // The int cast truncates 8.5 to 8 and 100.5 to 100, so the cube sent holds the player's
        // position.
        cubeWorld(mode, (int) y, Map.of());
        LocalPlayer player = Minecraft.getInstance().player;
        player.setPos(300.5, y, 8.5);
        player.setXRot(-90.0F);
        Minecraft.getInstance().setCameraEntity(player);
        // One tick before returning, so frame and tilt are already set when the tests assert.
        player.tick();
        return player;
    }

    @Test
    void onASideFaceThePlayerFallsTowardTheFaceAndIsBoxedAimedAndPushedInItsFrame() {
        LocalPlayer player = playerOnTheEastFace(GravityMode.SIX_FACES, 8.5);
        Entity neighbour = new Entity(null, level) {
        };
        // Placed 0.3 blocks east of the player, along the EAST frame's vertical axis; after the
        // two ticks the player's Y and Z are still 8.5.
        neighbour.setPos(300.8, 8.5, 8.5);
        level.addEntity(neighbour);
        player.tick();
        player.tick();

        assertEquals(CubeFrame.EAST, ((GravityEntity) player).bcc$frame());
        assertTrue(player.getX() < 300.3, "fell toward the face: " + player.position());
        assertEquals(8.5, player.getY());
        assertEquals(8.5, player.getZ());
        assertEquals(0.0, player.getDeltaMovement().x);
        // A box 1.8 wide in x shows the player's height lying along the EAST frame's up axis.
        assertEquals(1.8, player.getBoundingBox().maxX - player.getBoundingBox().minX, 1e-6);
        Minecraft.getInstance().gameRenderer.pick(1.0F);
        // The eye is moved along +x by the eye height, because up is +x in the EAST frame.
        Vec3 eye = player.position().add(player.getEyeHeight(), 0.0, 0.0);
        // Looking up in the frame, the pick lands 4.5 blocks from the eye along world +Y.
        assertEquals(0.0, Minecraft.getInstance().hitResult.getLocation().subtract(eye.add(0.0, 4.5, 0.0)).length(), 1e-5);
    }

    @Test
    void outsideTheCentralCylinderThePlayerIsPulledSideways() {
        // At height 100.5 under CENTRAL gravity, one tick gives the player a tilt and positive x
        // motion.
        LocalPlayer player = playerOnTheEastFace(GravityMode.CENTRAL, 100.5);
        assertNotNull(((GravityEntity) player).bcc$tilt());
        assertTrue(player.getDeltaMovement().x > 0.0, "pulled toward the centre: " + player.getDeltaMovement());
    }

    @Test
    void aShotFromTheSideFaceFliesAlongTheShootersFrame() {
        LocalPlayer player = playerOnTheEastFace(GravityMode.SIX_FACES, 8.5);
        Projectile arrow = new Projectile(null, level) {
        };
        arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.0F, 0.0F);
        // The expected velocity is 1.0 along world +Y, the frame's look-up direction, plus -0.08
        // along x, the frame's down axis.
        assertEquals(0.0, arrow.getDeltaMovement().subtract(new Vec3(-0.08, 1.0, 0.0)).length(), 1e-6);
    }

    @Test
    void aBushOnASideFaceStandsOnTheBlockTowardTheFace() {
        BlockPos onStone = new BlockPos(301, 8, 8);
        // Stone at x 300 with grass at 301 beside it: the block toward the face is solid.
        cubeWorld(GravityMode.SIX_FACES, 8, Map.of(new BlockPos(300, 8, 8), Blocks.STONE, onStone, Blocks.SHORT_GRASS));
        BlockState grass = Blocks.SHORT_GRASS.defaultBlockState();
        assertEquals(grass, Block.updateFromNeighbourShapes(grass, level, onStone));
        // One block higher, at (301, 9, 8), the block toward the face is air, so the same grass
        // becomes AIR.
        assertEquals(Blocks.AIR.defaultBlockState(), Block.updateFromNeighbourShapes(grass, level, onStone.above(1)));
    }

    @Test
    void theOverlayCheckProbesAroundTheEyeAlongThePlayersFrame() {
        // Stone at (302, 7, 8): with the eye moved along +x by the eye height it falls in column
        // 302, but the stone is one block below the eye's y of 8.1.
        cubeWorld(GravityMode.SIX_FACES, 8, Map.of(new BlockPos(302, 7, 8), Blocks.STONE));
        LocalPlayer player = Minecraft.getInstance().player;
        player.setPos(300.5, 8.1, 8.5);
        Minecraft.getInstance().setCameraEntity(player);
        player.tick();
        ScreenEffectRenderer.renderScreenEffect(Minecraft.getInstance(), new PoseStack());
        // The overlay check records the state it found, and it must be the stone.
        assertEquals(Blocks.STONE.defaultBlockState(), ScreenEffectRenderer.lastViewBlockingState);
    }
}
