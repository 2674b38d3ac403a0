/*
 * Reads and writes the block counts of a LevelChunkSection and replaces its block-state and biome
 * containers, through accessors that Mixin generates.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor {
    /**
     * The counts are shorts, as in the field. A section holds at most 4096 blocks, which fits.
     */
    @Accessor("nonEmptyBlockCount")
    short bcc$nonEmptyBlockCount();

    /**
     * These setters only assign the field and do not recount blocks, so the caller must keep the
     * counts consistent with the states.
     */
    @Accessor("nonEmptyBlockCount")
    void bcc$setNonEmptyBlockCount(short nonEmptyBlockCount);

    @Accessor("tickingBlockCount")
    short bcc$tickingBlockCount();

    @Accessor("tickingBlockCount")
    void bcc$setTickingBlockCount(short tickingBlockCount);

    @Accessor("tickingFluidCount")
    short bcc$tickingFluidCount();

    @Accessor("tickingFluidCount")
    void bcc$setTickingFluidCount(short tickingFluidCount);

    /**
     * Mutable lets Mixin generate a setter for the final states field.
     */
    @Mutable
    @Accessor("states")
    void bcc$setStates(PalettedContainer<BlockState> states);

    @Accessor("biomes")
    void bcc$setBiomes(PalettedContainerRO<Holder<Biome>> biomes);
}
