/*
 * Draws the chunk-borders debug overlay as line strips, with every coordinate made relative to the
 * camera so the pose matrix needs no extra translation. A thin pass draws red verticals at
 * neighbouring chunk corners and the 2-block cell grid on the faces of the camera entity's cube. A
 * thick pass draws blue verticals at the chunk's own corners, blue rings at nearby cube
 * boundaries, and the cube's own outline. The helpers line and ring add zero-alpha vertices at
 * both ends of each shape, so the joins the strip makes between separate shapes stay invisible.
 */
package dev.galvimex.bettercubicchunks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.SectionPos;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;

/**
 * Chunk-borders debug overlay for cubic dimensions: outlines the camera entity's
 * cube, its cell grid and the cube boundaries above and below it.
 */
public final class CubicChunkBorders {
    private static final int CELL_BORDER = FastColor.ARGB32.color(255, 0, 155, 155);
    private static final int YELLOW = FastColor.ARGB32.color(255, 255, 255, 0);
    private static final int BLUE = FastColor.ARGB32.color(255, 64, 64, 255);
    /**
     * Alpha 128 makes the neighbouring-chunk verticals half transparent, unlike the other opaque
     * colours.
     */
    private static final int RED = FastColor.ARGB32.color(128, 255, 0, 0);
    /**
     * How many cube boundaries are ringed on each side of the camera cube before clamping to the
     * level's sections.
     */
    private static final int BOUNDARIES_ABOVE_AND_BELOW = 16;

    private CubicChunkBorders() {}

    public static void render(Minecraft minecraft, PoseStack poseStack, MultiBufferSource bufferSource,
                              double camX, double camY, double camZ) {
        Entity entity = minecraft.gameRenderer.getMainCamera().getEntity();
        ClientLevel level = minecraft.level;
        if (entity == null || level == null) {
            return;
        }

        // These span the level's whole build height, relative to the camera, for the full-height
        // vertical lines.
        float minYRel = (float) (level.getMinBuildHeight() - camY);
        float maxYRel = (float) (level.getMaxBuildHeight() - camY);
        ChunkPos chunkPos = entity.chunkPosition();
        // Floor-shifts the block Y into a cube index; for example, block Y 53 gives cube 3, whose
        // faces lie at 48 and 64.
        int cubeY = SectionPos.blockToSectionCoord(entity.getBlockY());
        float minX = (float) (chunkPos.getMinBlockX() - camX);
        float minZ = (float) (chunkPos.getMinBlockZ() - camZ);
        float minY = (float) ((cubeY << 4) - camY);
        float maxY = minY + 16.0F;

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer lines = bufferSource.getBuffer(RenderType.debugLineStrip(1.0));

        int aroundX, aroundZ;
        // Offsets -16, 0, 16 and 32 give 4 by 4 corners, outlining the eight neighbouring chunks
        // as well as this one.
        for (aroundX = -16; aroundX <= 32; aroundX += 16) {
            for (aroundZ = -16; aroundZ <= 32; aroundZ += 16) {
                line(lines, matrix, minX + aroundX, minYRel, minZ + aroundZ,
                        minX + aroundX, maxYRel, minZ + aroundZ, RED);
            }
        }
        // Offsets 2 to 14 in steps of 2 draw the inner grid on all six faces; multiples of 4 take
        // the cell colour, the others yellow.
        for (aroundX = 2; aroundX < 16; aroundX += 2) {
            int color = aroundX % 4 == 0 ? CELL_BORDER : YELLOW;
            line(lines, matrix, minX + aroundX, minY, minZ, minX + aroundX, maxY, minZ, color);
            line(lines, matrix, minX + aroundX, minY, minZ + 16, minX + aroundX, maxY, minZ + 16, color);
            line(lines, matrix, minX, minY, minZ + aroundX, minX, maxY, minZ + aroundX, color);
            line(lines, matrix, minX + 16, minY, minZ + aroundX, minX + 16, maxY, minZ + aroundX, color);
            line(lines, matrix, minX + aroundX, minY, minZ, minX + aroundX, minY, minZ + 16, color);
            line(lines, matrix, minX + aroundX, maxY, minZ, minX + aroundX, maxY, minZ + 16, color);
            line(lines, matrix, minX, minY, minZ + aroundX, minX + 16, minY, minZ + aroundX, color);
            line(lines, matrix, minX, maxY, minZ + aroundX, minX + 16, maxY, minZ + aroundX, color);
            // The horizontal ring's colour depends on world Y rather than the offset: with cube 3
            // and offset 8, Y 56 % 8 is 0, giving the cell colour, while offset 4 gives 52 and
            // yellow. A negative Y still leaves remainder 0 on multiples of 8.
            ring(lines, matrix, minX, minY + aroundX, minZ,
                    ((cubeY << 4) + aroundX) % 8 == 0 ? CELL_BORDER : YELLOW);
        }

        // The second buffer draws with a 2-pixel width, so the chunk's own corners and cube
        // boundaries stand out from the grid.
        lines = bufferSource.getBuffer(RenderType.debugLineStrip(2.0));
        for (aroundX = 0; aroundX <= 16; aroundX += 16) {
            for (aroundZ = 0; aroundZ <= 16; aroundZ += 16) {
                line(lines, matrix, minX + aroundX, minYRel, minZ + aroundZ,
                        minX + aroundX, maxYRel, minZ + aroundZ, BLUE);
            }
        }
        // Clamped to the level's section range, so no rings are drawn outside the world; for
        // example, cube 5 covers cubes -11 to 21 when the level allows them.
        int lowCubeY = Math.max(level.getMinSection(), cubeY - BOUNDARIES_ABOVE_AND_BELOW);
        int highCubeY = Math.min(level.getMaxSection(), cubeY + BOUNDARIES_ABOVE_AND_BELOW);
        for (int boundaryCubeY = lowCubeY; boundaryCubeY <= highCubeY; boundaryCubeY++) {
            // The camera cube's own bottom and top are drawn as cell borders below.
            if (boundaryCubeY != cubeY && boundaryCubeY != cubeY + 1) {
                ring(lines, matrix, minX, (float) ((boundaryCubeY << 4) - camY), minZ, BLUE);
            }
        }
        // The camera cube's floor and ceiling are drawn in the cell colour here, which is why the
        // boundary loop skips cubeY and cubeY + 1.
        ring(lines, matrix, minX, minY, minZ, CELL_BORDER);
        ring(lines, matrix, minX, maxY, minZ, CELL_BORDER);
        for (aroundX = 0; aroundX <= 16; aroundX += 16) {
            for (aroundZ = 0; aroundZ <= 16; aroundZ += 16) {
                line(lines, matrix, minX + aroundX, minY, minZ + aroundZ,
                        minX + aroundX, maxY, minZ + aroundZ, CELL_BORDER);
            }
        }
    }

    /**
     * Splits a packed ARGB colour into 0-to-1 floats and adds one segment to the strip.
     */
    private static void line(VertexConsumer consumer, Matrix4f matrix, float x1, float y1, float z1,
                             float x2, float y2, float z2, int color) {
        float red = FastColor.ARGB32.red(color) / 255.0F;
        float green = FastColor.ARGB32.green(color) / 255.0F;
        float blue = FastColor.ARGB32.blue(color) / 255.0F;
        float alpha = FastColor.ARGB32.alpha(color) / 255.0F;
        // Transparent start and end vertices hide the strip's joins to the previous and next
        // shapes.
        consumer.addVertex(matrix, x1, y1, z1).setColor(red, green, blue, 0.0F);
        consumer.addVertex(matrix, x1, y1, z1).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, x2, y2, z2).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, x2, y2, z2).setColor(red, green, blue, 0.0F);
    }

    /**
     * Traces the 16 by 16 square at height y as a closed loop, back to its first corner.
     */
    private static void ring(VertexConsumer consumer, Matrix4f matrix,
                             float minX, float y, float minZ, int color) {
        float red = FastColor.ARGB32.red(color) / 255.0F;
        float green = FastColor.ARGB32.green(color) / 255.0F;
        float blue = FastColor.ARGB32.blue(color) / 255.0F;
        float alpha = FastColor.ARGB32.alpha(color) / 255.0F;
        consumer.addVertex(matrix, minX, y, minZ).setColor(red, green, blue, 0.0F);
        consumer.addVertex(matrix, minX, y, minZ).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, minX, y, minZ + 16.0F).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, minX + 16.0F, y, minZ + 16.0F).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, minX + 16.0F, y, minZ).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, minX, y, minZ).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, minX, y, minZ).setColor(red, green, blue, 0.0F);
    }
}
