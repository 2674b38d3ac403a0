/*
 * Checks Sodium in a cubic client level. A column payload arrives, then one cube holding a single
 * stone block, and a frame is rendered. Sodium's section map must then hold only that cube's
 * section, and the block renderer must have last used the FaceModels model for the stone instead
 * of the plain baked model. After the column is dropped and another frame is rendered, the map is
 * empty.
 */
package dev.galvimex.bettercubicchunks.compat.sodium;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.CubeWorlds;
import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.client.ClientCubeHandler;
import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.client.cube.FaceModels;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.mixin.compat.sodium.RenderSectionManagerAccessor;
import dev.galvimex.bettercubicchunks.mixin.compat.sodium.SodiumWorldRendererAccessor;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"sodium"})
class SodiumJobsTest {
    @Test
    void aCubicColumnGivesSodiumOnlyItsPresentCubesMeshedWithTheirFaceModels() {
        ClientLevel level = CubeWorlds.client("cubes", -256, 512);
        // Registers the level as a cube world with default settings, keyed by its dimension id.
        ClientCubicState.cubeWorlds = Map.of(level.dimension().location().toString(), CubeWorldSettings.defaults());
        // The renderer's section manager is read later through the accessor mixin.
        SodiumWorldRenderer sodium = new SodiumWorldRenderer();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.levelRenderer.setLevel(level);
        // An empty column with unknown ground heights, so that cube data has a column to land in.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(level.dimension(), 0, 0, new CompoundTag(),
                CubicColumnPayload.GROUND_UNKNOWN, CubicColumnPayload.GROUND_UNKNOWN));
        // Y -200 lies in cube -13, since -200 >> 4 = -13.
        BlockPos pos = new BlockPos(3, -200, 5);
        BlockState stone = Blocks.STONE.defaultBlockState();
        LevelChunkSection section = new LevelChunkSection(level.registryAccess().registryOrThrow(Registries.BIOME));
        // Local coordinates are the low four bits, so (3, 8, 5).
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, stone);
        // Serialises the section into the byte form that a cube data payload carries.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        section.write(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        ClientCubeHandler.handleCubeData(new CubeDataPayload(level.dimension(), CubePos.asLong(0, -13, 0), bytes,
                Optional.empty(), Optional.empty(), List.of(), 0));
        // Light updates are applied before the frame is rendered.
        level.pollLightUpdates();
        minecraft.levelRenderer.renderLevel(new Camera());

        RenderSectionManager manager = ((SodiumWorldRendererAccessor) sodium).bcc$renderSectionManager();
        // Only the one cube that was sent becomes a Sodium section.
        assertEquals(Set.of(SectionPos.asLong(0, -13, 0)), ((RenderSectionManagerAccessor) manager).bcc$sectionByPosition().keySet());
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(stone);
        // The block renderer's last model must be the one FaceModels derives for this block and
        // position, not the plain baked model.
        assertNotSame(model, manager.blockRenderer.lastModel);
        assertSame(FaceModels.forBlock(model, stone, pos), manager.blockRenderer.lastModel);

        // Dropping the column removes its cubes from Sodium at the next frame.
        level.getChunkSource().drop(new ChunkPos(0, 0));
        minecraft.levelRenderer.renderLevel(new Camera());
        assertEquals(Set.of(), ((RenderSectionManagerAccessor) manager).bcc$sectionByPosition().keySet());
    }
}
