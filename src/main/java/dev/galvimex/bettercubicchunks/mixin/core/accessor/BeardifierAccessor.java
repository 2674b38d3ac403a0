package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the structure pieces and jigsaw junctions a {@link Beardifier} adapts terrain around.
 */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    /**
     * Accessors return the Beardifier's own iterators, so any cursor movement through them is
     * shared with it.
     */
    @Accessor("pieceIterator")
    ObjectListIterator<Beardifier.Rigid> bcc$pieces();

    @Accessor("junctionIterator")
    ObjectListIterator<JigsawJunction> bcc$junctions();
}
