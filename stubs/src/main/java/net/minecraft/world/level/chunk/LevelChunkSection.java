// Stand-in for Minecraft's LevelChunkSection, not the real one: one 16^3 section's block states, biomes and block counts.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private short nonEmptyBlockCount;
    /**
     * Never raised in this stub, so isRandomlyTickingBlocks is always false; the game counts
     * randomly ticking blocks here, and for fluids counts only randomly ticking ones, where this
     * stub counts every non-empty fluid.
     */
    private short tickingBlockCount;
    private short tickingFluidCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
                new PalettedContainer<>(biomeRegistry == null ? null : biomeRegistry.asHolderIdMap(),
                        biomeRegistry == null ? null : biomeRegistry.getHolder(Biomes.PLAINS).orElse(null),
                        PalettedContainer.Strategy.SECTION_BIOMES));
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    /**
     * Empty here, as is release; the game's pair locks the block container against use from
     * another thread.
     */
    public void acquire() {
    }

    public void release() {
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        // Both branches act alike in this stub because getAndSet takes no lock; in the game
        // getAndSet checks the container's lock and getAndSetUnchecked skips it.
        BlockState old = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!old.getFluidState().isEmpty()) tickingFluidCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (!state.getFluidState().isEmpty()) tickingFluidCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean isRandomlyTicking() {
        return isRandomlyTickingBlocks() || isRandomlyTickingFluids();
    }

    public boolean isRandomlyTickingBlocks() {
        return tickingBlockCount > 0;
    }

    public boolean isRandomlyTickingFluids() {
        return tickingFluidCount > 0;
    }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = 0;
        tickingBlockCount = 0;
        tickingFluidCount = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = states.get(x, y, z);
                    if (!state.isAir()) nonEmptyBlockCount++;
                    if (!state.getFluidState().isEmpty()) tickingFluidCount++;
                }
            }
        }
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public void read(FriendlyByteBuf buffer) {
        nonEmptyBlockCount = buffer.readShort();
        states.read(buffer);
        readBiomes(buffer);
    }

    public void readBiomes(FriendlyByteBuf buffer) {
        PalettedContainer<Holder<Biome>> read = biomes.recreate();
        read.read(buffer);
        biomes = read;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        states.write(buffer);
        biomes.write(buffer);
    }

    public int getSerializedSize() {
        return 2 + states.getSerializedSize() + biomes.getSerializedSize();
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        PalettedContainer<Holder<Biome>> filled = biomes.recreate();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    filled.getAndSetUnchecked(i, j, k, resolver.getNoiseBiome(x + i, y + j, z + k, sampler));
                }
            }
        }
        biomes = filled;
    }
}
