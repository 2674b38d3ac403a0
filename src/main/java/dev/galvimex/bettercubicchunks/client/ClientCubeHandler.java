/*
 * Handles the cubic networking payloads on the client. The handshake checks that position packing
 * and protocol version match the server, then stores the server's announced settings in
 * ClientCubicState. A column payload installs an all-empty chunk through the vanilla chunk packet
 * path, and each cube data payload then fills one section of it with blocks, block entities,
 * heightmaps and queued light; an unload payload undoes that. Between the block update, which
 * happens at once, and the light task queued on the level, a cube is tracked in LIGHT_PENDING. The
 * install hooks fire only if the light task still finds that mark and the cube is still present.
 * Both cube handlers need the column to be loaded already and return quietly otherwise.
 */
package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.EmptySectionWire;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LayerLightSectionStorageAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LevelLightEngineAccessor;
import dev.galvimex.bettercubicchunks.mixin.core.accessor.LightEngineAccessor;
import dev.galvimex.bettercubicchunks.net.CubeDataPayload;
import dev.galvimex.bettercubicchunks.net.CubicClientSettingsPayload;
import dev.galvimex.bettercubicchunks.net.CubicColumnPayload;
import dev.galvimex.bettercubicchunks.net.CubicHandshakePayload;
import dev.galvimex.bettercubicchunks.net.CubicNetworking;
import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.bettercubicchunks.server.CubeApplier;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LightEngine;

import org.jetbrains.annotations.Nullable;

public final class ClientCubeHandler {

    private ClientCubeHandler() {
    }

    /**
     * The checks run in order: a packing mismatch disconnects first, then a protocol mismatch.
     * Only when both agree are the server's vertical limit, globe radii, cube worlds and planet
     * shapes stored; on a mismatch the previously stored values are left as they were.
     */
    public static void handleHandshake(CubicHandshakePayload payload) {
        BccConfig config = BccConfig.get();
        Minecraft minecraft = Minecraft.getInstance();
        // The comparison ignores case, so the server's packing name matches the configured enum
        // constant's name in any letter case.
        if (!payload.positionPacking().equalsIgnoreCase(config.positionPacking().name())) {
            disconnect(Component.literal("Better Cubic Chunks: the server uses position packing "
                    + payload.positionPacking() + " but this client is configured for "
                    + config.positionPacking() + ".\nSet \"positionPacking\": \""
                    + payload.positionPacking()
                    + "\" in config/bettercubicchunks.json and restart the game."));
            return;
        }
        if (payload.protocolVersion() != CubicNetworking.PROTOCOL_VERSION) {
            disconnect(Component.literal("Better Cubic Chunks: incompatible version"
                    + " (server protocol " + payload.protocolVersion()
                    + ", client protocol " + CubicNetworking.PROTOCOL_VERSION
                    + "). Update the mod on both sides."));
            return;
        }
        ClientCubicState.serverMaxVerticalDistance = payload.maxVerticalDistance();
        ClientCubicState.globeRadii = Map.copyOf(payload.globeRadii());
        ClientCubicState.setCubeWorlds(payload.cubeWorlds());
        ClientCubicState.setPlanetShapes(payload.planetShapes());
        // The settings reply is skipped when the server has no receiver for the client settings
        // channel.
        if (Services.NETWORK.canServerReceive(CubicNetworking.CLIENT_SETTINGS)) {
            Services.NETWORK.sendToServer(
                    new CubicClientSettingsPayload(config.verticalViewDistance()));
        }
        BetterCubicChunks.LOGGER.info(
                "Connected to a Better Cubic Chunks server (packing {}, vertical distance up to {} cubes)",
                payload.positionPacking(), payload.maxVerticalDistance());
    }

    private static void disconnect(Component reason) {
        // Closes the connection directly with the given reason.
        Minecraft minecraft = Minecraft.getInstance();
        // With no connection there is nothing to close, and the call does nothing.
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().getConnection().disconnect(reason);
        }
    }

    /** Cached wire bytes of an all-empty column, rebuilt when the section count or biome registry changes. */
    private static byte @Nullable [] emptySectionsBuffer;
    /**
     * Starts at -1 so it cannot match a real section count before the first build.
     */
    private static int emptySectionsCount = -1;
    /**
     * Compared by identity in emptySections, so any other registry instance forces a rebuild, even
     * one with the same contents.
     */
    private static @Nullable Registry<Biome> emptySectionsRegistry;

    /**
     * Returns the current level when its dimension matches, otherwise what the portal bridge gives
     * for that dimension. Returns null when there is no current level or no bridge.
     */
    @Nullable
    private static net.minecraft.client.multiplayer.ClientLevel levelFor(ResourceKey<Level> dim) {
        net.minecraft.client.multiplayer.ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return null;
        }
        if (current.dimension().equals(dim)) {
            return current;
        }
        // A dimension other than the current one may be held by a portal mod.
        PortalCompat.Bridge portals = PortalCompat.bridge();
        return portals == null ? null : portals.clientLevel(dim);
    }

    /**
     * Installs an all-empty column through the client's chunk packet path, reading
     * its sections from a cached buffer of empty sections.
     */
    public static void handleColumn(CubicColumnPayload payload) {
        net.minecraft.client.multiplayer.ClientLevel level = levelFor(payload.dimension());
        if (level == null) {
            return;
        }

        // Holds one empty section per section of the level. The cached bytes are wrapped, not
        // copied, so the buffer reads them directly.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(emptySections(level)));
        // A one-element array lets the lambda hand the installed chunk back out, since a lambda
        // cannot assign a local variable.
        LevelChunk[] installed = new LevelChunk[1];
        // The chunk source call runs inside readAllEmptyColumn. The no-op consumer discards block
        // entity data, which an all-empty column does not carry.
        EmptySectionWire.readAllEmptyColumn(() -> installed[0] = level.getChunkSource().replaceWithPacketData(
                payload.x(), payload.z(), buf, payload.heightmaps(), output -> {
                }));
        LevelChunk chunk = installed[0];
        // A null result means no column was installed, so none of the light, terrain or compat
        // hooks run.
        if (chunk == null) {
            return;
        }

        // Enable light for the replaced column.
        ChunkPos pos = new ChunkPos(payload.x(), payload.z());
        // Light is enabled through the level's light queue rather than at once, so it is ordered
        // with the other queued light work.
        level.queueLightUpdate(() -> {
            level.getChunkSource().getLightEngine().setLightEnabled(pos, true);
        });
        // Records the column's ground range; ClientGroundSlab later reads these ranges through
        // ClientRealTerrain.groundRange.
        ClientRealTerrain.onColumn(level, payload.x(), payload.z(), payload.groundMin(), payload.groundMax());
        ClientCompat.onColumnInstalled(level, payload.x(), payload.z());
    }

    /**
     * A column left the view: disables its light, drops its queued light data and
     * marks each of its materialised sections empty for the light engine.
     */
    public static void forgetColumnLight(net.minecraft.client.multiplayer.ClientLevel level, ChunkPos pos,
            int[] materializedSectionYs) {
        // Light is disabled first, then queued layers are dropped for both engines, then sections
        // are marked empty. If materializedSectionYs is empty, only the first two steps have any
        // effect.
        net.minecraft.world.level.lighting.LevelLightEngine engine = level.getLightEngine();
        engine.setLightEnabled(pos, false);

        // Light data still queued for this column's sections is dropped.
        LevelLightEngineAccessor engines = (LevelLightEngineAccessor) engine;
        dropQueuedLayers(engines.bcc$blockEngine(), pos);
        dropQueuedLayers(engines.bcc$skyEngine(), pos);

        // Passing true reports each listed section as holding only air to the light engine.
        for (int sectionY : materializedSectionYs) {
            engine.updateSectionStatus(SectionPos.of(pos.x, sectionY, pos.z), true);
        }
    }

    /**
     * Removes every queued light layer whose section lies in the given column, at any Y. A null
     * engine, such as the sky engine of a dimension without sky light, or an empty queue returns
     * at once.
     */
    private static void dropQueuedLayers(@Nullable LightEngine<?, ?> engine, ChunkPos pos) {
        if (engine == null) {
            return;
        }
        Long2ObjectMap<DataLayer> queued =
                ((LayerLightSectionStorageAccessor) ((LightEngineAccessor) engine).bcc$storage())
                        .bcc$queuedSections();
        if (queued.isEmpty()) {
            return;
        }
        // Keys are collected first and removed afterwards, so the map is not changed while its key
        // iterator is in use.
        LongArrayList gone = new LongArrayList();
        LongIterator keys = queued.keySet().iterator();
        while (keys.hasNext()) {
            long key = keys.nextLong();
            // Only X and Z are compared, so every section of the column matches; for column (3,
            // -2), sections (3, y, -2) are dropped for every y.
            if (SectionPos.x(key) == pos.x && SectionPos.z(key) == pos.z) {
                gone.add(key);
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            queued.remove(gone.getLong(i));
        }
    }

    /**
     * Copies one encoded empty section count times, back to back. With 24 sections and an n-byte
     * encoding, the buffer is 24n bytes and section i starts at offset i·n. The result is cached
     * until the section count or the biome registry instance changes.
     */
    private static byte[] emptySections(net.minecraft.client.multiplayer.ClientLevel level) {
        int count = level.getSectionsCount();
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        if (emptySectionsBuffer == null || emptySectionsCount != count || emptySectionsRegistry != biomes) {
            byte[] one = EmptySectionWire.bytes(biomes);
            byte[] all = new byte[one.length * count];
            for (int i = 0; i < count; i++) {
                System.arraycopy(one, 0, all, i * one.length, one.length);
            }
            emptySectionsBuffer = all;
            emptySectionsCount = count;
            emptySectionsRegistry = biomes;
        }
        return emptySectionsBuffer;
    }

    /**
     * Materialises a cube: reads its block section from the payload, replaces its
     * block entities, raises the column heightmaps through
     * {@link CubeApplier#raiseHeightmapsFromSection} and queues its light.
     */
    public static void handleCubeData(dev.galvimex.bettercubicchunks.net.CubeDataPayload payload) {
        // Skips levels that are not cubic as well as unresolved ones, then splits the cube key
        // into cube X, Y and Z.
        net.minecraft.client.multiplayer.ClientLevel level = levelFor(payload.dimension());
        if (level == null || !dev.galvimex.bettercubicchunks.core.CubicDimensions.isCubic(level)) {
            return;
        }
        long key = payload.cubeKey();
        int cx = dev.galvimex.bettercubicchunks.core.CubePos.x(key);
        int cy = dev.galvimex.bettercubicchunks.core.CubePos.y(key);
        int cz = dev.galvimex.bettercubicchunks.core.CubePos.z(key);

        // Passing false asks only for an already-loaded chunk, so a cube whose column is not
        // installed is dropped, not kept for later.
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null) {
            return; // the column is not loaded
        }
        dev.galvimex.bettercubicchunks.chunk.ICubicColumn column =
                (dev.galvimex.bettercubicchunks.chunk.ICubicColumn) chunk;
        dev.galvimex.bettercubicchunks.chunk.CubicColumnState state = column.bcc$state();
        if (state == null) {
            return;
        }
        // The index comes from the column state's own mapping of cube Y. An invalid index means
        // the cube lies outside the column's section range.
        int index = state.indexOfSectionY(cy);
        if (!state.isValidIndex(index)) {
            return; // outside the column's section range
        }

        // Materialising gives the live section at this index, and its contents are then
        // overwritten from the payload bytes.
        LevelChunkSection section = column.bcc$materialize(index);
        section.hasOnlyAir();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.sectionData()));
        section.read(buf);
        buf.release();

        // The cube is set to FULL before the light task runs, so isPresent sees the cube as
        // present when that task checks it.
        state.setStatus(index, dev.galvimex.bettercubicchunks.core.CubeStatus.FULL);
        state.markGenerated(index);

        // Replace the cube's block entities with the ones sent.
        int minY = cy << 4;
        dev.galvimex.bettercubicchunks.chunk.LoadedCubes.unloadBlockEntities(chunk, minY, minY + 15);
        // Iterates over a copy because removeBlockEntity changes the chunk's set of block entity
        // positions.
        for (BlockPos bePos : new ArrayList<>(chunk.getBlockEntitiesPos())) {
            if (bePos.getY() >= minY && bePos.getY() < minY + 16) {
                chunk.removeBlockEntity(bePos);
            }
        }
        for (CubeDataPayload.BlockEntityInfo info : payload.blockEntities()) {
            BlockPos bePos = info.pos(cx, cz);
            // IMMEDIATE creates the block entity now if none exists. The sent tag is applied only
            // when one is present and the entity's type matches the sent type.
            BlockEntity be = chunk.getBlockEntity(bePos, LevelChunk.EntityCreationType.IMMEDIATE);
            if (be != null && info.tag().isPresent() && be.getType() == info.type()) {
                be.loadWithComponents(info.tag().get(), level.registryAccess());
            }
        }

        // Raise the column heightmaps from the new section.
        CubeApplier.raiseHeightmapsFromSection(chunk, index, cy);

        // Read after the section is filled and captured for the light task, which runs later.
        boolean nowEmpty = section.hasOnlyAir();

        // The cube waits for its light; the queued update below clears the mark.
        LIGHT_PENDING.computeIfAbsent(level, l -> new LongOpenHashSet()).add(key);

        // Queue the sent light and the section status on the level's light updates.
        level.queueLightUpdate(() -> {
            net.minecraft.world.level.lighting.LevelLightEngine engine = level.getChunkSource().getLightEngine();
            net.minecraft.core.SectionPos sectionPos = net.minecraft.core.SectionPos.of(cx, cy, cz);
            // An empty byte array becomes a fresh DataLayer instead of being wrapped. An absent
            // Optional queues nothing for that light layer.
            payload.skyLight().ifPresent(bytes -> engine.queueSectionData(
                    net.minecraft.world.level.LightLayer.SKY, sectionPos,
                    bytes.length == 0
                            ? new net.minecraft.world.level.chunk.DataLayer()
                            : new net.minecraft.world.level.chunk.DataLayer(bytes)));
            payload.blockLight().ifPresent(bytes -> engine.queueSectionData(
                    net.minecraft.world.level.LightLayer.BLOCK, sectionPos,
                    bytes.length == 0
                            ? new net.minecraft.world.level.chunk.DataLayer()
                            : new net.minecraft.world.level.chunk.DataLayer(bytes)));
            engine.updateSectionStatus(sectionPos, nowEmpty);

            // The pending mark is checked first, and isPresent runs only for a cube still marked.
            // If the same cube arrives twice before the first task runs, only the first task finds
            // the mark, so the hooks fire once; an unload in between clears the mark, so they do
            // not fire at all.
            if (removeLightPending(level, key)
                    && isPresent(level, cx, cy, cz)) {
                // Only a cube still waiting and still present counts as installed.
                ClientCompat.onCubeInstalled(level, cx, cy, cz);
                ClientCubeGate.arrived(level, cx, cy, cz, payload.absentNeighbours());
            }
            // Runs in every case, so the render picks up the new blocks even when the install
            // hooks are skipped.
            level.setSectionDirtyWithNeighbors(cx, cy, cz);
        });
    }

    /** Cubes whose block data arrived but whose lighting is still in flight, per level. */
    private static final java.util.Map<net.minecraft.client.multiplayer.ClientLevel,
            it.unimi.dsi.fastutil.longs.LongOpenHashSet> LIGHT_PENDING = new java.util.WeakHashMap<>();

    /** True while a cube has block data but no lighting yet. */
    public static boolean isLightPending(net.minecraft.client.multiplayer.ClientLevel level,
            int cx, int cy, int cz) {
        // A level with no pending set has nothing pending. The key is rebuilt with CubePos.asLong
        // to match the keys that handleCubeData adds.
        it.unimi.dsi.fastutil.longs.LongOpenHashSet pending = LIGHT_PENDING.get(level);
        return pending != null && pending.contains(dev.galvimex.bettercubicchunks.core.CubePos.asLong(cx, cy, cz));
    }

    /** Forgets a pending cube; true if it had one. */
    private static boolean removeLightPending(net.minecraft.client.multiplayer.ClientLevel level, long key) {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet pending = LIGHT_PENDING.get(level);
        // Returns false both when the level has no set and when the key was not in it.
        return pending != null && pending.remove(key);
    }

    /**
     * A cube counts as present only if its column is loaded with cubic state, the index is valid,
     * and the section is materialised with status FULL. handleCubeUnload dematerialises the
     * section and sets EMPTY, so an unloaded cube fails this check.
     */
    private static boolean isPresent(net.minecraft.client.multiplayer.ClientLevel level,
            int cx, int cy, int cz) {
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        dev.galvimex.bettercubicchunks.chunk.CubicColumnState state =
                chunk == null ? null : ((dev.galvimex.bettercubicchunks.chunk.ICubicColumn) chunk).bcc$state();
        if (state == null) {
            return false;
        }
        int index = state.indexOfSectionY(cy);
        return state.isValidIndex(index) && state.isMaterialized(index)
                && state.status(index) == dev.galvimex.bettercubicchunks.core.CubeStatus.FULL;
    }

    /**
     * With Sodium, marks an unloaded cube's section dirty so its rendered geometry
     * is dropped; only for the level being rendered.
     */
    private static void dropRenderCopy(net.minecraft.client.multiplayer.ClientLevel level, int cx, int cy, int cz) {
        Minecraft minecraft = Minecraft.getInstance();
        if (ClientCompat.SODIUM && minecraft.level == level) {
            minecraft.levelRenderer.setSectionDirty(cx, cy, cz);
        }
    }

    /** Updates a column's ground range. */
    public static void handleColumnGround(dev.galvimex.bettercubicchunks.net.CubicColumnGroundPayload payload) {
        // Unlike handleColumn, this installs no chunk; it only updates the stored ground range.
        net.minecraft.client.multiplayer.ClientLevel level = levelFor(payload.dimension());
        if (level == null) {
            return;
        }
        ClientRealTerrain.onColumn(level, payload.x(), payload.z(), payload.groundMin(), payload.groundMax());
    }

    /**
     * Uses the same guards as handleCubeData. Block entity removal, dematerialising, the EMPTY
     * status, clearing the pending mark and the gate notice all happen at once; the render and
     * light changes wait for the queued task.
     */
    public static void handleCubeUnload(dev.galvimex.bettercubicchunks.net.CubeUnloadPayload payload) {
        net.minecraft.client.multiplayer.ClientLevel level = levelFor(payload.dimension());
        if (level == null) {
            return;
        }
        long key = payload.cubeKey();
        int cx = dev.galvimex.bettercubicchunks.core.CubePos.x(key);
        int cy = dev.galvimex.bettercubicchunks.core.CubePos.y(key);
        int cz = dev.galvimex.bettercubicchunks.core.CubePos.z(key);
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null) {
            return;
        }
        dev.galvimex.bettercubicchunks.chunk.ICubicColumn column =
                (dev.galvimex.bettercubicchunks.chunk.ICubicColumn) chunk;
        dev.galvimex.bettercubicchunks.chunk.CubicColumnState state = column.bcc$state();
        if (state == null) {
            return;
        }
        int index = state.indexOfSectionY(cy);
        if (!state.isValidIndex(index)) {
            return;
        }
        int minY = cy << 4;
        dev.galvimex.bettercubicchunks.chunk.LoadedCubes.unloadBlockEntities(chunk, minY, minY + 15);
        for (BlockPos bePos : new ArrayList<>(chunk.getBlockEntitiesPos())) {
            if (bePos.getY() >= minY && bePos.getY() < minY + 16) {
                chunk.removeBlockEntity(bePos);
            }
        }
        // Captured before dematerialize changes the section, so the light task can tell whether
        // the section's status needs updating.
        boolean wasNonEmpty = !chunk.getSections()[index].hasOnlyAir();
        column.bcc$dematerialize(index);
        state.setStatus(index, dev.galvimex.bettercubicchunks.core.CubeStatus.EMPTY);

        // A cube unloaded while its light was still in flight is no longer waiting for it.
        removeLightPending(level, key);

        // Tell the gate the cube is gone.
        dev.galvimex.bettercubicchunks.client.ClientCubeGate.left(level, cx, cy, cz);

        level.queueLightUpdate(() -> {
            // The cube may have been sent again before this runs.
            if (!isPresent(level, cx, cy, cz)) {
                dropRenderCopy(level, cx, cy, cz);
                ClientCompat.onCubeRemoved(level, cx, cy, cz);
            }
            net.minecraft.world.level.lighting.LevelLightEngine engine = level.getChunkSource().getLightEngine();
            net.minecraft.core.SectionPos sectionPos = net.minecraft.core.SectionPos.of(cx, cy, cz);
            // Null layers are queued for both sky and block light, so no sent light data is kept
            // for the cube.
            engine.queueSectionData(net.minecraft.world.level.LightLayer.SKY, sectionPos, null);
            engine.queueSectionData(net.minecraft.world.level.LightLayer.BLOCK, sectionPos, null);

            // Only a section that held blocks changes its status.
            if (wasNonEmpty) {
                engine.updateSectionStatus(sectionPos, true);
            }
            level.setSectionDirtyWithNeighbors(cx, cy, cz);
        });
    }
}
