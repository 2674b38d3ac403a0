// Stand-in for Minecraft's ChunkAccess, not the real one: a chunk column's sections, heightmaps, block entities and structure data.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements BlockGetter, BiomeManager.NoiseBiomeSource {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Registry<Biome> biomeRegistry;
    protected final LevelChunkSection[] sections;
    protected final ShortList[] postProcessing;
    protected ChunkSkyLightSources skyLightSources;
    protected NoiseChunk noiseChunk;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
    private volatile boolean unsaved;
    private volatile boolean isLightCorrect;

    public ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor, Registry<Biome> biomeRegistry,
            long inhabitedTime, LevelChunkSection[] sections, BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.biomeRegistry = biomeRegistry;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        this.postProcessing = new ShortList[this.sections.length];
        this.skyLightSources = new ChunkSkyLightSources(levelHeightAccessor);
        // A sections array of the wrong length is dropped silently, where Minecraft logs a
        // warning; upgradeData, inhabitedTime and blendingData are not kept at all.
        if (sections != null && sections.length == this.sections.length) {
            System.arraycopy(sections, 0, this.sections, 0, sections.length);
        }
        replaceMissingSections(biomeRegistry, this.sections);
    }

    private static void replaceMissingSections(Registry<Biome> biomeRegistry, LevelChunkSection[] sections) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) sections[i] = new LevelChunkSection(biomeRegistry);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    public void findBlocks(Predicate<BlockState> predicate, BiConsumer<BlockPos, BlockState> output) {
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (!section.maybeHas(predicate)) continue;
            BlockPos origin = SectionPos.of(chunkPos, getSectionYFromSectionIndex(i)).origin();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (predicate.test(state)) output.accept(new BlockPos(origin.getX() + x, origin.getY() + y, origin.getZ() + z), state);
                    }
                }
            }
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunkSection section = sections[getSectionIndex(y)];
        return section.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.isAir()) return state;
        BlockState old = section.setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(pos.getX() & 15, y, pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        return pendingBlockEntities.get(pos);
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity != null ? blockEntity.saveWithFullMetadata(registries) : pendingBlockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public abstract TickContainerAccess<Block> getBlockTicks();

    public abstract TickContainerAccess<Fluid> getFluidTicks();

    public abstract ChunkStatus getPersistedStatus();

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public void markPosForPostprocessing(BlockPos pos) {
        addPackedPostProcess(SectionPos.sectionRelativePos(pos), getSectionIndex(pos.getY()));
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void addPackedPostProcess(short packed, int index) {
        if (postProcessing[index] == null) postProcessing[index] = new ShortArrayList();
        postProcessing[index].add(packed);
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        this.isLightCorrect = lightCorrect;
    }

    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> noiseChunkCreator) {
        if (noiseChunk == null) noiseChunk = noiseChunkCreator.apply(this);
        return noiseChunk;
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int minBlockX = chunkPos.getMinBlockX() >> 2;
        int minBlockZ = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            getSection(i).fillBiomesFromNoise(resolver, sampler, minBlockX, (getMinSection() + i) << 2, minBlockZ);
        }
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int y = Math.min(Math.max(quartY, minQuart), minQuart + (getHeight() >> 2) - 1);
        return sections[getSectionIndex(y << 2)].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.get(type) != null;
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    /**
     * Here a missing heightmap is created empty and read as is, whereas Minecraft primes it from
     * the chunk's blocks first, so this stub can give heights lower than the blocks present.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    /**
     * Unlike Minecraft, none of the structure start and reference setters here marks the chunk
     * unsaved.
     */
    public void setStartForStructure(Structure structure, StructureStart structureStart) {
        structureStarts.put(structure, structureStart);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public void setAllStarts(Map<Structure, StructureStart> structureStarts) {
        this.structureStarts.clear();
        this.structureStarts.putAll(structureStarts);
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet());
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        getReferencesForStructure(structure).add(reference);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structuresRefences;
    }

    public void setAllReferences(Map<Structure, LongSet> structureReferences) {
        this.structuresRefences.clear();
        this.structuresRefences.putAll(structureReferences);
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}
