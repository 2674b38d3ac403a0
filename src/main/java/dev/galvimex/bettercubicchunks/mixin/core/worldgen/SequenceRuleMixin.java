package dev.galvimex.bettercubicchunks.mixin.core.worldgen;

import dev.galvimex.bettercubicchunks.worldgen.ListCursor;

import java.util.Iterator;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the iterator {@code SurfaceRules.SequenceRule.tryApply}
 * allocates over its rule list on every call with a cursor reused per rule
 * instance. With {@code require = 0} a missing call site leaves the
 * original iterator in place.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRule")
public abstract class SequenceRuleMixin {
    /**
     * One cursor per SequenceRule instance, created on the first tryApply call and kept in a plain
     * unsynchronized field.
     */
    @Unique
    private ListCursor<Object> bcc$cursor;

    @Redirect(
        method = "tryApply",
        at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;", remap = false),
        require = 0
    )
    @SuppressWarnings({"rawtypes", "unchecked", "null"})
    private Iterator bcc$keptIterator(List rules) {
        // The field is read once so the null check and the use see the same cursor.
        ListCursor<Object> cursor = this.bcc$cursor;

        if (cursor == null) {
            cursor = new ListCursor<>();
            this.bcc$cursor = cursor;
        }

        return cursor.over(rules);
    }
}
