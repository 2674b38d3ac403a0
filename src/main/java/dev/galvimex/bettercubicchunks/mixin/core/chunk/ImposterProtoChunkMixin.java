package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An {@code ImposterProtoChunk} wraps a {@link LevelChunk}; its cubic surface
 * delegates to the wrapped chunk, which carries the real
 * {@code CubicColumnState}. {@link #bcc$adoptState} additionally shares that
 * state once the wrapper is bound.
 */
@Mixin(ImposterProtoChunk.class)
public abstract class ImposterProtoChunkMixin implements ICubicColumn {

    /**
     * Every cubic call below is forwarded to this chunk, so the wrapper and the chunk work on the
     * same sections and state.
     */
    @Shadow @Final private LevelChunk wrapped;

    /** Share the wrapped cubic chunk's state as soon as the wrapper is bound. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bcc$shareWrappedState(LevelChunk wrapped, boolean allowWrites, CallbackInfo ci) {
        CubicColumnState state = ((ICubicColumn) wrapped).bcc$state();
        // Null means the wrapped chunk is not cubic, and nothing is adopted.
        if (state != null) {
            bcc$adoptState(state);
        }
    }

    // ---- cubic surface (delegated) ---------------------------------------

    @Override
    @Nullable
    public CubicColumnState bcc$state() {
        // Read from the wrapped chunk on every call, not from the state adopted in the
        // constructor.
        return ((ICubicColumn) this.wrapped).bcc$state();
    }

    @Override
    public boolean bcc$isSentinel(int index) {
        return ((ICubicColumn) this.wrapped).bcc$isSentinel(index);
    }

    @Override
    public LevelChunkSection[] bcc$rawSections() {
        return ((ICubicColumn) this.wrapped).bcc$rawSections();
    }

    @Override
    public LevelChunkSection bcc$materialize(int index) {
        return ((ICubicColumn) this.wrapped).bcc$materialize(index);
    }

    /**
     * Writes go to the wrapped chunk too, so a section installed through the wrapper is seen by
     * the LevelChunk.
     */
    @Override
    public void bcc$installSection(int index, LevelChunkSection section) {
        ((ICubicColumn) this.wrapped).bcc$installSection(index, section);
    }

    @Override
    public void bcc$dematerialize(int index) {
        ((ICubicColumn) this.wrapped).bcc$dematerialize(index);
    }
}
