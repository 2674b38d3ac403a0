/*
 * Checks the game patches for cubic dimensions on the server. It covers which levels get a cubic
 * state, mob spawning and ticking gated on FULL cubes, block writes into loaded and unloaded
 * cubes, and light marking a cube dirty. It also covers saving and reading a column's cube data,
 * and the world marker stamped when levels are created. level() builds each level by hand on one
 * server backed by a temporary world folder, so the marker test can read back what creation wrote
 * there.
 */
package dev.galvimex.bettercubicchunks.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.core.PositionPacking;
import dev.galvimex.bettercubicchunks.world.CubicWorldMarker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class ServerMixinsTest {
    private Path world;
    private MinecraftServer server;
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private final MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);

    /**
     * Registers a new dimension type under name with blocks from y -64 for 384, tags it cubic on
     * request, and builds a level whose noise router uses the same spline function in all eight
     * slots.
     */
    private ServerLevel level(String name, boolean cubic) throws Exception {
        if (server == null) {
            world = Files.createTempDirectory("bcc-world");
            // The server is made once per test instance and reused, so the two levels of the
            // marker test share it and its world folder.
            server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)), false, new LevelStorageAccess(world));
            biomes.register(Biomes.PLAINS, new Biome());
        }
        Holder.Reference<DimensionType> type = types.register(ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.fromNamespaceAndPath("bcc_test", name)), new DimensionType(-64, 384));
        // This tag alone decides whether the level gets a cubic state, as the first test checks.
        if (cubic) type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        DensityFunction zero = new DensityFunctions.Spline(null);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(new FixedBiomeSource(biomes.getHolderOrThrow(Biomes.PLAINS)),
                Holder.direct(new NoiseGeneratorSettings(63)));
        RandomState random = new RandomState(1L, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero));
        ServerLevel level = new ServerLevel(server, new LevelStorageAccess(world), ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("bcc_test", name)), new LevelStem(type, generator), random);
        server.addLevel(level);
        return level;
    }

    private static Object call(Class<?> owner, String name, Object self, Object... args) throws Throwable {
        // Takes the first declared method with that name, whatever its parameters, so the name
        // must pick one method on owner.
        Method method = Stream.of(owner.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            return method.invoke(self, args);
        } catch (InvocationTargetException e) {
            // Rethrows what the method itself threw, so assertThrows sees the real exception.
            throw e.getCause();
        }
    }

    @Test
    void onlyALevelOfACubicTaggedDimensionTypeGetsItsCubicServerLevel() throws Exception {
        assertNotNull(((ICubicServerLevel) level("cubic", true)).bcc$cubic());
        assertNull(((ICubicServerLevel) level("flat", false)).bcc$cubic());
    }

    /** A loaded cubic column at (2, -3) whose cubes at section Y 1 and 3 are materialized, the one at 3 FULL. */
    private CubicColumnState column(ServerLevel level) {
        // Column (2, -3) covers blocks x 32..47 and z -48..-33.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(2, -3));
        level.getChunkSource().addChunk(chunk);
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        ((ICubicColumn) chunk).bcc$materialize(state.indexOfSectionY(1));
        ((ICubicColumn) chunk).bcc$materialize(state.indexOfSectionY(3));
        state.raiseStatus(state.indexOfSectionY(3), CubeStatus.FULL);
        return state;
    }

    @Test
    void mobsSpawnOnlyInFullCubesAndFreezeWhileTheirCubeIsNotFull() throws Exception {
        ServerLevel level = level("cubic", true);
        CubicColumnState state = column(level);
        for (int i = 0; i < 200; i++) NaturalSpawner.spawnForChunk(level, level.getChunk(2, -3), 17 * 17);
        List<? extends Mob> mobs = level.getEntities(EntityType.ZOMBIE, mob -> true);
        assertFalse(mobs.isEmpty());
        // Shifting the block y right by 4 gives the section, which must be 3, the only FULL cube;
        // section 1 is materialized but not FULL.
        for (Mob mob : mobs) assertEquals(3, mob.getBlockY() >> 4, "spawned at " + mob.blockPosition());

        Mob mob = mobs.get(0);
        // With its cube FULL, the mob ticks once.
        level.tick(() -> true);
        assertEquals(1, mob.tickCount);
        // Dropping the cube to LIT makes the mob's position non-ticking, and even a direct tick
        // then leaves tickCount at 1.
        state.setStatus(state.indexOfSectionY(3), CubeStatus.LIT);
        level.tick(() -> true);
        assertFalse(level.isPositionEntityTicking(mob.blockPosition()));
        level.tickNonPassenger(mob);
        assertEquals(1, mob.tickCount, "frozen");
    }

    @Test
    void aBlockSetInALoadedCubeLandsAndMarksItDirtyAndOneSetInACubeNotLoadedIsDroppedAndCounted() throws Exception {
        ServerLevel level = level("cubic", true);
        CubicColumnState state = column(level);
        int empty = state.indexOfSectionY(5);
        state.raiseStatus(empty, CubeStatus.FULL);
        // Block x 40 and z -40 fall in column (2, -3), and y 83 is in section 5, which is raised
        // to FULL but not materialized, so this write materializes it.
        BlockPos inEmpty = new BlockPos(40, 5 * 16 + 3, -40);
        assertTrue(level.setBlock(inEmpty, Blocks.STONE.defaultBlockState(), 3));
        assertSame(Blocks.STONE, level.getBlockState(inEmpty).getBlock());
        assertTrue(state.isMaterialized(empty) && state.isDirty(empty));

        long dropped = CubicStats.DROPPED_WRITES.get();
        // Section 7 was neither materialized nor raised, so setBlock returns false, the block
        // stays air, and the drop counter grows by one.
        BlockPos notLoaded = new BlockPos(40, 7 * 16, -40);
        assertFalse(level.setBlock(notLoaded, Blocks.STONE.defaultBlockState(), 3));
        assertEquals(dropped + 1, CubicStats.DROPPED_WRITES.get());
        assertTrue(level.getBlockState(notLoaded).isAir() && !state.isMaterialized(state.indexOfSectionY(7)));
    }

    @Test
    void aFullCubesNewLightMarksItDirty() throws Exception {
        ServerLevel level = level("cubic", true);
        CubicColumnState state = column(level);
        int full = state.indexOfSectionY(3);
        // Clearing the flag first ensures that only the light update can set it again.
        state.clearDirty(full);
        // Queues sky light for section (2, 3, -3), the FULL cube; the chunk source tick that
        // follows applies it.
        level.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(2, 3, -3), new DataLayer());
        level.getChunkSource().tick(() -> true, true);
        assertTrue(state.isDirty(full));
    }

    @Test
    void aCubicColumnSavesItsCubesTagAndReadsBackAsAnImposterSharingIt() throws Throwable {
        ServerLevel level = level("cubic", true);
        ChunkPos pos = new ChunkPos(5, 7);
        LevelChunk chunk = new LevelChunk(level, pos);
        CubicColumnState saved = ((ICubicColumn) chunk).bcc$state();
        // Statuses, an occlusion value and the spawned-mobs flag are set so that each can be
        // checked after the round trip.
        saved.raiseStatus(4, CubeStatus.FULL);
        saved.raiseStatus(9, CubeStatus.NOISE);
        saved.raiseOcclusion(3, 70, 2);
        saved.setSpawnedOriginalMobs(true);
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        // Type 10 is the NBT compound tag.
        assertTrue(tag.contains(CubicColumnState.NBT_KEY, 10));
        // Reading yields an imposter wrapping a full chunk, and both report the same state object.
        ProtoChunk read = ChunkSerializer.read(level, null, null, pos, tag);
        CubicColumnState loaded = ((ICubicColumn) read).bcc$state();
        assertSame(((ICubicColumn) ((ImposterProtoChunk) read).getWrapped()).bcc$state(), loaded);
        // The cubes come back EMPTY, to be read from the cube store: the column holds none of them.
        assertEquals(CubeStatus.EMPTY, loaded.status(4));
        // The flags recall what each cube had reached: cube 4 had been FULL, cube 9 only
        // generated.
        assertTrue(loaded.wasFull(4) && !loaded.wasFull(9) && loaded.wasGenerated(9));
        // Raising occlusion with 70 reads back as 71.
        assertEquals(71, loaded.occlusionHeight(3, 2));
        assertTrue(loaded.spawnedOriginalMobs());
    }

    @Test
    void aNewCubicWorldIsStampedAndAWorldOfAnotherPackingIsRefused() throws Throwable {
        level("flat", false);
        // Casting null to Object passes one null argument rather than a null argument array.
        call(MinecraftServer.class, "createLevels", server, (Object) null);
        // With only a non-cubic level present, creation writes no marker.
        assertNull(CubicWorldMarker.read(world));
        level("cubic", true);
        call(MinecraftServer.class, "createLevels", server, (Object) null);
        // Once a cubic level exists, creation stamps version 1, the TALL packing and true.
        assertEquals(new CubicWorldMarker(1, PositionPacking.TALL, true), CubicWorldMarker.read(world));
        // Overwriting the marker with the HUGE packing makes the next creation fail with a message
        // naming HUGE, and the file keeps what was written.
        new CubicWorldMarker(1, PositionPacking.HUGE, true).write(world);
        ReportedException refused = assertThrows(ReportedException.class,
                () -> call(MinecraftServer.class, "createLevels", server, (Object) null));
        assertTrue(refused.getCause().getMessage().contains("HUGE"), refused.getCause().getMessage());
        assertEquals(PositionPacking.HUGE, CubicWorldMarker.read(world).packing());
    }
}
