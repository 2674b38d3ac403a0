/*
 * Creates structure starts for one column by running each band's generator over its own
 * structure-mode view, so the generator works in band coordinates while the starts it produces
 * land in the column lifted by the band's offset. A level without a generation stack is left
 * untouched.
 */
package dev.galvimex.bettercubicchunks.server.gen;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.stack.GenerationStack;
import dev.galvimex.bettercubicchunks.api.stack.GenerationStacks;
import dev.galvimex.bettercubicchunks.api.stack.StackedBand;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Creates structure starts for every band of a level's generation stack over a
 * {@link BandChunkView} of the column. A failing band is logged and skipped.
 */
public final class BandStructures {
	private BandStructures() {
	}

	public static void createStarts(ServerLevel level, ChunkAccess column) {
		GenerationStack stack = GenerationStacks.of(level);
		if (stack == null) {
			return;
		}
		Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
		for (StackedBand band : stack.bands()) {
			try {
				// A new view per band gives each band its own offset; a RuntimeException in one
				// band is logged and the remaining bands still run.
				BandChunkView view = BandChunkView.forStructures(column, band, biomeRegistry, level.registryAccess());
				band.generator().createStructures(level.registryAccess(), band.structureState(),
						level.structureManager(), view, level.getStructureManager());
			} catch (RuntimeException e) {
				BetterCubicChunks.LOGGER.error("Structures of {} failed for column {}", band.id(), column.getPos(), e);
			}
		}
	}
}
