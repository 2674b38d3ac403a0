/*
 * Gives the NeoForge form of DH's chunk wrapper the same cubic band view of heights. The band
 * comes from the wrapped level on every call, DhBands maps chunk plus band to bounds, HEAD hooks
 * replace DH's answers, and the heightmap hooks clamp DH's results at RETURN. Columns that are not
 * cubic keep DH's behaviour.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.distanthorizons;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.compat.dh.DhBands;
import dev.galvimex.bettercubicchunks.compat.dh.IBccDhChunkWrapper;

import java.util.BitSet;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same band clipping as {@link ChunkWrapperMixin}, for DH's NeoForge chunk wrapper.
 */
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_neoforge", remap = false)
public abstract class ChunkWrapperNeoForgeMixin implements IBccDhChunkWrapper
{

	/**
	 * DH's wrapped column, cast to ICubicColumn in each hook for its cubic state and sections.
	 */
	@Shadow
	@Final
	private ChunkAccess chunk;

	/**
	 * Source of the band through bcc$band; different band wrappers thus get different slices of
	 * one column.
	 */
	@Shadow
	@Final
	private ILevelWrapper wrappedLevel;

	/**
	 * False for a column without cubic state; true only when it has state and nothing
	 * materialized.
	 */
	@Override
	public boolean bcc$isEmptyCubicColumn()
	{
		final CubicColumnState state = ((ICubicColumn) this.chunk).bcc$state();
		return state != null && state.materializedCount() == 0;
	}

	@Override
	public int bcc$band()
	{
		return DhBands.bandOf(this.wrappedLevel);
	}

	@Override
	public ChunkAccess bcc$chunk()
	{
		return this.chunk;
	}

	/**
	 * Setting the return value cancels DH's body; leaving it unset lets DH compute as usual.
	 */
	@Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$bandHeight(final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) this.chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.height(this.chunk, this.bcc$band()));
	}

	@Inject(method = "getInclusiveMinBuildHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$bandMin(final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) this.chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.minY(this.chunk, this.bcc$band()));
	}

	@Inject(method = "getExclusiveMaxBuildHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$bandMax(final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) this.chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.maxYExclusive(this.chunk, this.bcc$band()));
	}

	/**
	 * No level wrapper is at hand in these static overloads, so the chunk-only DhBands overloads
	 * are used. remap = true lets the Minecraft type in the descriptor resolve even though the
	 * class uses remap = false.
	 */
	@Inject(method = "getHeight(Lnet/minecraft/world/level/chunk/ChunkAccess;)I",
		at = @At("HEAD"), cancellable = true, remap = true)
	private static void bcc$bandHeightStatic(final ChunkAccess chunk, final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.height(chunk));
	}

	@Inject(method = "getInclusiveMinBuildHeight(Lnet/minecraft/world/level/chunk/ChunkAccess;)I",
		at = @At("HEAD"), cancellable = true, remap = true)
	private static void bcc$bandMinStatic(final ChunkAccess chunk, final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.minY(chunk));
	}

	@Inject(method = "getExclusiveMaxBuildHeight(Lnet/minecraft/world/level/chunk/ChunkAccess;)I",
		at = @At("HEAD"), cancellable = true, remap = true)
	private static void bcc$bandMaxStatic(final ChunkAccess chunk, final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.maxYExclusive(chunk));
	}

	// The non-empty bounds come from the materialized sections that overlap the band; with none
	// non-empty, both fall back to the band's bottom.

	@Inject(method = "getMinNonEmptyHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$minNonEmpty(final CallbackInfoReturnable<Integer> cir)
	{
		final ICubicColumn cubic = (ICubicColumn) this.chunk;
		final CubicColumnState state = cubic.bcc$state();
		// Null state means no cubic data, so DH's original method decides.
		if (state == null)
			return;

		final int band = this.bcc$band();
		// Half-open band [bandMin, bandMax), matching the overlap test below.
		final int bandMin = DhBands.minY(this.chunk, band);
		final int bandMax = DhBands.maxYExclusive(this.chunk, band);
		final LevelChunkSection[] sections = cubic.bcc$rawSections();
		final BitSet materialized = state.materializedSections();

		// Only materialized sections are visited, by ascending index, until the first non-empty
		// one inside the band.
		for (int index = materialized.nextSetBit(0); index >= 0; index = materialized.nextSetBit(index + 1))
		{
			// Shifting by 4 multiplies by 16: section 3 starts at block 48 and ends before 64.
			final int sectionMin = state.sectionYOfIndex(index) << 4;
			// Band [0, 256) drops section -1 because -16 + 16 <= 0 and section 16 because 256 >=
			// 256.
			if (sectionMin + 16 <= bandMin || sectionMin >= bandMax)
				continue;
			if (!sections[index].hasOnlyAir())
			{
				// A section straddling the band's bottom is reported from bandMin, not from its
				// own start.
				cir.setReturnValue(Math.max(bandMin, sectionMin));
				return;
			}
		}
		cir.setReturnValue(bandMin);
	}

	@Inject(method = "getMaxNonEmptyHeight()I", at = @At("HEAD"), cancellable = true)
	private void bcc$maxNonEmpty(final CallbackInfoReturnable<Integer> cir)
	{
		final ICubicColumn cubic = (ICubicColumn) this.chunk;
		final CubicColumnState state = cubic.bcc$state();
		if (state == null)
			return;

		final int band = this.bcc$band();
		final int bandMin = DhBands.minY(this.chunk, band);
		final int bandMax = DhBands.maxYExclusive(this.chunk, band);
		final LevelChunkSection[] sections = cubic.bcc$rawSections();
		// previousSetBit(-1) yields -1 once index 0 has been checked, so the loop ends.
		final BitSet materialized = state.materializedSections();

		// Walks the materialized sections from the highest one down.
		for (int index = state.highestMaterialized(); index >= 0; index = materialized.previousSetBit(index - 1))
		{
			final int sectionMin = state.sectionYOfIndex(index) << 4;
			if (sectionMin + 16 <= bandMin || sectionMin >= bandMax)
				continue;
			if (!sections[index].hasOnlyAir())
			{
				// Math.min cuts a section crossing the band's top down to bandMax.
				cir.setReturnValue(Math.min(bandMax, sectionMin + 16));
				return;
			}
		}
		cir.setReturnValue(bandMin);
	}

	// Heightmap values are clamped into the band.
	@Inject(method = "getSolidHeightMapValue(II)I",
		at = @At("RETURN"), cancellable = true)
	private void bcc$clampSolidHeight(final int xRel, final int zRel, final CallbackInfoReturnable<Integer> cir)
	{
		// DH's heightmap value is computed first, then clamped into this wrapper's band.
		if (((ICubicColumn) this.chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.clampY(this.chunk, this.bcc$band(), cir.getReturnValue()));
	}

	@Inject(method = "getLightBlockingHeightMapValue(II)I",
		at = @At("RETURN"), cancellable = true)
	private void bcc$clampLightBlockingHeight(final int xRel, final int zRel, final CallbackInfoReturnable<Integer> cir)
	{
		if (((ICubicColumn) this.chunk).bcc$isCubic())
			cir.setReturnValue(DhBands.clampY(this.chunk, this.bcc$band(), cir.getReturnValue()));
	}
}
