// Stand-in for Minecraft's ClientLevel, not the real one: the client's level, its columns, the entities added to it and its queued light updates; its game time advances with its ticks.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();
    /**
     * Every level gets a cloud height of 192 here, whereas Minecraft takes the effects from the
     * dimension type, so the Nether, for one, has no clouds (NaN).
     */
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects(192.0F);
    private final RegistryAccess registryAccess;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this(dimension, Holder.direct(dimensionType), null);
    }

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, true);
        this.registryAccess = registryAccess;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) if (entity != except && entity.getBoundingBox().intersects(box)) found.add(entity);
        return found;
    }

    public LevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public int getSeaLevel() {
        return 63;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        // Only game time advances, and hasTimeLeft is ignored; Minecraft's tick also advances day
        // time and ticks the world border and the chunk source.
        gameTime++;
    }

    public void queueLightUpdate(Runnable task) {
        lightUpdateQueue.add(task);
    }

    public void pollLightUpdates() {
        Runnable task;
        while ((task = lightUpdateQueue.poll()) != null) task.run();
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int x = sectionX - 1; x <= sectionX + 1; x++) {
            for (int y = sectionY - 1; y <= sectionY + 1; y++) {
                for (int z = sectionZ - 1; z <= sectionZ + 1; z++) Minecraft.getInstance().levelRenderer.setSectionDirty(x, y, z);
            }
        }
    }

    public void animateTick(int posX, int posY, int posZ) {
        // A single random position is drawn and no block or particle is used, whereas Minecraft
        // repeats this many times per tick at ranges 16 and 32.
        doAnimateTick(posX, posY, posZ, 16, random, null, new BlockPos.MutableBlockPos());
    }

    public void doAnimateTick(int posX, int posY, int posZ, int range, RandomSource random, Block block,
            BlockPos.MutableBlockPos blockPos) {
        blockPos.set(posX + random.nextInt(range) - random.nextInt(range), posY + random.nextInt(range) - random.nextInt(range),
                posZ + random.nextInt(range) - random.nextInt(range));
        getBiome(blockPos);
    }
}
