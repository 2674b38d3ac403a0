/*
 * Runs the mod's client-side paths on a Fabric client through InGame: the join handshake and its
 * refusals, installing and unloading a sent cube, the vertical distance slider, holding the local
 * player until nearby cubes are full, the cube-world customize screen, the view window following
 * the camera, building a dirty section, and fog, cloud and border drawing. Each test installs a
 * cubic client level of bcc_test:cubes through client, which routes the client's outgoing payloads
 * into sent and disconnect reasons into refused. serverPlayer builds a server level of the same
 * dimension so server handlers can answer, and column and cube feed the client handler what a
 * server would send.
 */
package dev.galvimex.bettercubicchunks.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.client.cube.CubeWorldPresetEditor;
import dev.galvimex.bettercubicchunks.client.cube.FaceModels;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.fabric.FabricNetworking;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubeUnloadPayload;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;
import dev.galvimex.bettercubicchunks.net.CubicHandshakePayload;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.bettercubicchunks.server.net.ServerNetHandlers;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
@InGame.Client
class ClientTest {
    /**
     * Every level in this class, client or server, uses this one dimension, so payloads built with
     * it reach the installed client level.
     */
    private static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("bcc_test", "cubes"));
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private final RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes));
    /**
     * Payloads the client sends, captured through FabricNetworking's sender hook.
     */
    private final List<CustomPacketPayload> sent = new ArrayList<>();
    /**
     * Reasons passed to the player's connection when the client refuses a server.
     */
    private final List<String> refused = new ArrayList<>();

    {
        // Runs before any test, so the registry access built above already holds plains when a
        // level uses it.
        biomes.register(Biomes.PLAINS, new Biome());
    }

    /**
     * A fresh registry each call, so the holder is tagged cubic without touching any other level's
     * type.
     */
    private static Holder<DimensionType> cubicType(int minY, int height) {
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, DIM.location()), new DimensionType(minY, height));
        type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        return type;
    }

    /** A cubic level shown by the client, whose player's connection records refusals and whose sends are captured. */
    private ClientLevel client(int minY, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(DIM, cubicType(minY, height), registries);
        // The overridden disconnect records the reason instead of closing anything, so a refusal
        // can be checked afterwards.
        minecraft.player = new LocalPlayer(minecraft.level, new ClientPacketListener(new Connection(null) {
            @Override
            public void disconnect(Component reason) {
                refused.add(reason.getString());
            }
        }, Set.of(CubicNetworking.CLIENT_SETTINGS)));
        minecraft.setCameraEntity(minecraft.player);
        // The sender and can-send hooks are static, so each call points them at this test's list
        // and lets every payload through.
        FabricNetworking.clientSender = sent::add;
        FabricNetworking.clientCanSend = type -> true;
        return minecraft.level;
    }

    /** A player on a server whose level of the same dimension is a cube world. */
    private ServerPlayer serverPlayer(CubeWorldSettings settings) throws Exception {
        MinecraftServer server = new MinecraftServer(registries, false);
        DensityFunction zero = new DensityFunctions.Spline(null);
        // A 512-block-tall cubic type from -256, with a cube-world generator of the given
        // settings, so server handlers see a cube world of the client's dimension.
        ServerLevel level = new ServerLevel(server, new LevelStorageAccess(Files.createTempDirectory("bcc-world")), DIM,
                new LevelStem(cubicType(-256, 512), new CubeWorldGenerator(settings, biomes.asLookup())),
                new RandomState(7L, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero)));
        server.addLevel(level);
        ServerPlayer player = new ServerPlayer(level);
        // The connection and player are linked both ways, so packets the server sends to the
        // player are recorded in connection.sent.
        player.connection = new ServerGamePacketListenerImpl(new Connection(null));
        player.connection.player = player;
        // Adding the player to the level's players makes it reachable by code that walks the
        // level's players.
        level.players().add(player);
        return player;
    }

    private static void column() {
        // Column 0, 0 with an empty tag, and both ground values GROUND_UNKNOWN.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(DIM, 0, 0, new CompoundTag(),
                CubicColumnPayload.GROUND_UNKNOWN, CubicColumnPayload.GROUND_UNKNOWN));
    }

    /** Sends the cube holding pos, with stone at pos. */
    private void cube(BlockPos pos) {
        LevelChunkSection section = new LevelChunkSection(biomes);
        // Masking with 15 gives the block's place inside its 16-block section; for (3, 70, 5) that
        // is (3, 6, 5).
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, Blocks.STONE.defaultBlockState());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The section is written in its network form and the bytes copied out, so the handler
        // decodes it as it would a server's payload.
        section.write(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // The cube key is the block position shifted right by 4, so (3, 70, 5) lands in cube (0,
        // 4, 0).
        ClientCubeHandler.handleCubeData(new CubeDataPayload(DIM, CubePos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4),
                bytes, Optional.empty(), Optional.empty(), List.of(), 0));
    }

    @Test
    void theServersHandshakeIsTakenAndAnotherPackingOrProtocolIsRefusedWithItsReason() throws Exception {
        ClientLevel level = client(-256, 512);
        // The server's settings here have both booleans false.
        ServerPlayer player = serverPlayer(new CubeWorldSettings(1024, 40, GravityMode.SIX_FACES, 30, false, false, 10));
        ServerNetHandlers.onPlayerJoin(player);
        // The first packet sent to a joining player is read as the handshake.
        CubicHandshakePayload hello = (CubicHandshakePayload) ((ClientboundCustomPayloadPacket) player.connection.sent.get(0)).payload();
        // Client state is cleared first, so what follows comes from this handshake alone.
        ClientCubicState.reset();
        ClientCubeHandler.handleHandshake(hello);
        assertEquals(List.of(), refused);
        // The client takes the server's vertical load distance from the handshake.
        assertEquals(BccConfig.get().verticalLoadDistance(), ClientCubicState.serverMaxVerticalDistance);
        // The settings the client keeps for its level match the server's except the two booleans,
        // which come back true.
        assertEquals(new CubeWorldSettings(1024, 40, GravityMode.SIX_FACES, 30, true, true, 10), ClientCubicState.cubeWorld(level));
        // After accepting, the client sends its vertical view distance exactly once.
        assertEquals(List.of(new CubicClientSettingsPayload(BccConfig.get().verticalViewDistance())), sent);

        ClientCubeHandler.handleHandshake(new CubicHandshakePayload("VANILLA", 8, 99, Map.of(), Map.of(), Map.of()));
        // The lowercase "tall" raises no packing complaint, so only its protocol, 9 against 8, is
        // refused.
        ClientCubeHandler.handleHandshake(new CubicHandshakePayload("tall", 9, 99, Map.of(), Map.of(), Map.of()));
        assertEquals(List.of("Better Cubic Chunks: the server uses position packing VANILLA but this client is configured for TALL."
                        + "\nSet \"positionPacking\": \"VANILLA\" in config/bettercubicchunks.json and restart the game.",
                "Better Cubic Chunks: incompatible version (server protocol 9, client protocol 8). Update the mod on both sides."), refused);
        // Refused handshakes leave the earlier distance as it was and send nothing more.
        assertEquals(BccConfig.get().verticalLoadDistance(), ClientCubicState.serverMaxVerticalDistance);
        assertEquals(1, sent.size());
    }

    @Test
    void aSentCubeIsInstalledOnTheClientAndItsUnloadRemovesIt() {
        ClientLevel level = client(-256, 512);
        BlockPos pos = new BlockPos(3, 70, 5);
        column();
        // A column alone does not make the cube at pos full.
        assertFalse(LoadedCubes.isFull(level, pos));
        cube(pos);
        // Light updates are polled before the checks.
        level.pollLightUpdates();
        assertTrue(LoadedCubes.isFull(level, pos));
        assertEquals(Blocks.STONE, level.getBlockState(pos).getBlock());
        assertTrue(level.getBlockState(pos.above(1)).isAir());
        // Cube (0, 4, 0) is the one holding (3, 70, 5), since 70 shifted right by 4 is 4.
        ClientCubeHandler.handleCubeUnload(new CubeUnloadPayload(DIM, CubePos.asLong(0, 4, 0)));
        level.pollLightUpdates();
        assertFalse(LoadedCubes.isFull(level, pos));
        // Once its cube is unloaded, the block reads as air.
        assertTrue(level.getBlockState(pos).isAir());
    }

    @Test
    void theVideoSettingsSliderSetsTheVerticalDistanceSavesItRebuildsTheWindowAndTheServerFollows() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.levelRenderer.setLevel(client(-256, 512));
        ServerPlayer player = serverPlayer(CubeWorldSettings.defaults());
        // The server level's cubic state, used to read the distance it grants this player.
        CubicServerLevel cubic = ((ICubicServerLevel) player.serverLevel()).bcc$cubic();
        int load = BccConfig.get().verticalLoadDistance();
        minecraft.setScreen(new VideoSettingsScreen(null, minecraft, minecraft.options));
        // The vertical distance slider is the screen's second child.
        AbstractSliderButton slider = (AbstractSliderButton) minecraft.screen.children().get(1);
        assertTrue(slider.getMessage().getString().contains("bettercubicchunks.options.verticalDistance"));
        for (int asked : new int[] {2, load - 1}) {
            sent.clear();
            // Slider positions map 2 to 64 onto 0 to 1, so asked 2 gives 0.0 and each step is
            // 1/62.
            slider.setValue((asked - 2) / 62.0);
            // Moving the slider saves the config file at once, and the saved file holds the new
            // view distance.
            String saved = Files.readString(Services.PLATFORM.getConfigDirectory().resolve(BccConfig.FILE_NAME));
            assertEquals(asked, BccConfig.parse(saved).config().verticalViewDistance());
            assertEquals(List.of(new CubicClientSettingsPayload(asked)), sent);
            ServerNetHandlers.handleClientSettings(player, (CubicClientSettingsPayload) sent.get(0));
            // The server grants the smaller of the asked distance and its load distance.
            assertEquals(Math.min(asked, load), cubic.sender(player).effectiveVerticalDistance(cubic));
            // The view window spans asked plus the larger of asked and 12, plus one; asked 2 gives
            // 2 + 12 + 1 = 15 sections.
            assertEquals(asked + Math.max(asked, 12) + 1, ((ICubicViewArea) field(minecraft.levelRenderer, "viewArea")).bcc$windowSize());
        }
    }

    @Test
    void theLocalPlayerIsHeldUntilTheCubesAtItsFeetBelowAndAtEyeLevelAreFull() {
        client(-256, 512);
        LocalPlayer player = Minecraft.getInstance().player;
        player.setPos(8, 64, 8);
        List<Boolean> ticked = new ArrayList<>();
        Runnable tick = () -> {
            // yo is set to NaN before each tick and counts as ticked only if the tick replaced it,
            // so a held player shows as false.
            player.yo = Double.NaN;
            player.tick();
            ticked.add(!Double.isNaN(player.yo));
        };
        tick.run();
        column();
        tick.run();
        cube(new BlockPos(8, 64, 8));
        tick.run();
        cube(new BlockPos(8, 63, 8));
        tick.run();
        player.setPos(8, 79, 8);
        tick.run();
        cube(new BlockPos(8, 80, 8));
        tick.run();
        // Trace: no column, then a column with no cubes, then only the feet cube (cube 4) are
        // held; adding the cube below (63, cube 3) frees the player; at y 79 the eye height of
        // about 80.6 lies in cube 5, held until cube 5 arrives.
        assertEquals(List.of(false, false, false, true, false, true), ticked);
    }

    @Test
    void theCustomizeScreenTurnsItsSlidersAndTogglesIntoTheOverworldGenerator() {
        Holder.Reference<WorldPreset> preset = new MappedRegistry<WorldPreset>(Registries.WORLD_PRESET)
                .register(CubeWorldPresetEditor.PRESET, new WorldPreset(Map.of()));
        WorldDimensions dimensions = new WorldDimensions(Map.of(LevelStem.OVERWORLD,
                new LevelStem(cubicType(-256, 512), new CubeWorldGenerator(CubeWorldSettings.defaults(), biomes.asLookup()))));
        CreateWorldScreen create = new CreateWorldScreen(new WorldCreationContext(dimensions, registries.freeze()));
        WorldCreationUiState state = create.getUiState();
        state.setWorldType(new WorldCreationUiState.WorldTypeEntry(preset));
        Minecraft minecraft = Minecraft.getInstance();

        minecraft.setScreen(state.getPresetEditor().createEditScreen(create, state.getSettings()));
        // The editor's widgets by position: sliders at 0, 1 and 3, and buttons at 2, 4 and 6.
        List<?> widgets = minecraft.screen.children();
        ((AbstractSliderButton) widgets.get(0)).setValue(0.0);
        ((AbstractSliderButton) widgets.get(1)).setValue(1.0);
        ((AbstractSliderButton) widgets.get(3)).setValue(0.25);
        ((AbstractButton) widgets.get(2)).onPress();
        ((AbstractButton) widgets.get(4)).onPress();
        ((AbstractButton) widgets.get(6)).onPress();
        // After the presses the slider at index 3 is inactive.
        assertFalse(((AbstractSliderButton) widgets.get(3)).active);
        // After the presses the editor has handed the screen back to the create screen.
        assertSame(create, minecraft.screen);
        // The overworld generator now holds these settings, with 95 and 25 coming from the sliders
        // set to 1.0 and 0.25.
        CubeWorldSettings chosen = new CubeWorldSettings(512, 95, GravityMode.SIX_FACES, 25, false, true, 0);
        assertEquals(chosen, ((CubeWorldGenerator) state.getSettings().selectedDimensions().overworld()).settings());

        minecraft.setScreen(state.getPresetEditor().createEditScreen(create, state.getSettings()));
        ((AbstractSliderButton) minecraft.screen.children().get(1)).setValue(0.0);
        ((AbstractButton) minecraft.screen.children().get(7)).onPress();
        // Settings are unchanged, so the slider change made before pressing the widget at index 7
        // was not kept.
        assertEquals(chosen, ((CubeWorldGenerator) state.getSettings().selectedDimensions().overworld()).settings());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the owner's exact runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void eachFrameTheViewWindowFollowsTheCameraYAndTheOcclusionWalkReachesItsTop() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // A render distance of 2 keeps the window small.
        minecraft.options.renderDistance().set(2);
        LevelRenderer renderer = minecraft.levelRenderer;
        // A 4096-block-tall level from -2048, so the camera heights used below both lie inside it.
        renderer.setLevel(client(-2048, 4096));
        ICubicViewArea area = (ICubicViewArea) field(renderer, "viewArea");
        @SuppressWarnings("unchecked")
        List<SectionRenderDispatcher.RenderSection> visible = (List<SectionRenderDispatcher.RenderSection>) field(renderer, "visibleSections");
        Camera camera = new Camera();
        for (double y : new double[] {1000, -600}) {
            camera.setPosition(new Vec3(8, y, 8));
            renderer.renderLevel(camera);
            // The window should start the vertical distance below the camera's section; for y 1000
            // the camera section is 62.
            int min = SectionPos.posToSectionCoord(y) - area.bcc$verticalDistance();
            assertEquals(min, area.bcc$windowMinSectionY(), "camera at " + y);
            for (SectionRenderDispatcher.RenderSection section : area.bcc$sectionArray()) {
                int sy = SectionPos.blockToSectionCoord(section.getOrigin().getY());
                // Each section in the area's array lies in the window, between min and one below
                // min plus the window size.
                assertTrue(sy >= min && sy < min + area.bcc$windowSize(), "section " + sy + " for camera at " + y);
            }
            // The occlusion walk reaches the window's top row, min plus the size minus one.
            assertEquals(min + area.bcc$windowSize() - 1, visible.stream().mapToInt(s -> SectionPos.blockToSectionCoord(s.getOrigin().getY())).max().getAsInt());
        }
    }

    @Test
    void aVisibleDirtySectionIsBuiltWithCubeWorldFaceModelsAndAMissingCubeCountsAsSolid() throws Exception {
        ClientLevel level = client(-256, 512);
        // Registers the cube-world settings for this dimension, so the build uses its face models.
        ClientCubicState.cubeWorlds = Map.of(DIM.location().toString(), CubeWorldSettings.defaults());
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.levelRenderer.setLevel(level);
        column();
        // Block y -193 lies in the section whose origin is y -208, since -193 shifted right by 4
        // is -13 and -13 times 16 is -208.
        BlockPos pos = new BlockPos(3, -193, 5);
        cube(pos);
        level.pollLightUpdates();
        Camera camera = new Camera();
        // The camera stands three blocks above the stone, inside the same section.
        camera.setPosition(new Vec3(3, -190, 5));
        minecraft.levelRenderer.renderLevel(camera);
        @SuppressWarnings("unchecked")
        List<SectionRenderDispatcher.RenderSection> visible = (List<SectionRenderDispatcher.RenderSection>) field(minecraft.levelRenderer, "visibleSections");
        SectionRenderDispatcher.RenderSection built = visible.stream().filter(s -> s.getOrigin().equals(new BlockPos(0, -208, 0))).findFirst().orElseThrow();
        // Five faces of four vertices each, 20, because the missing cube above counts as solid and
        // the top face is culled.
        assertEquals(5 * 4, built.getVertexCount(), "the face under the missing cube above is culled");
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(Blocks.STONE.defaultBlockState());
        assertNotSame(model, minecraft.getBlockRenderer().getModelRenderer().lastModel);
        // The model rendered last is the face model for the block at pos, not the block's plain
        // baked model.
        assertSame(FaceModels.forBlock(model, Blocks.STONE.defaultBlockState(), pos), minecraft.getBlockRenderer().getModelRenderer().lastModel);
    }

    @Test
    void theFrameDarkensTheFogUnderACaveSkyLiftsTheCloudsAboveTheGroundAndDrawsCubeBorders() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.levelRenderer.setLevel(client(-256, 512));
        // Column 0, 0 with ground values 100 and 200.
        ClientCubeHandler.handleColumn(new CubicColumnPayload(DIM, 0, 0, new CompoundTag(), 100, 200));
        minecraft.debugRenderer.switchRenderChunkborder();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setPosition(new Vec3(8, 150, 8));
        minecraft.levelRenderer.renderLevel(camera);
        // With the camera at y 150, between the two ground values, the fog colour is black.
        assertArrayEquals(new float[] {0, 0, 0}, FogRenderer.lastColor());
        // The clouds are drawn 128 above the upper ground value: 200 + 128 = 328.
        assertEquals(200 + 128, minecraft.levelRenderer.lastCloudHeight);
        // After the chunk border toggle, the frame draws border vertices.
        assertTrue(minecraft.debugRenderer.lastChunkBorderVertices > 0);
    }
}
