// Stand-in for Minecraft's ImposterProtoChunk, not the real one: a proto chunk view that wraps a loaded chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        // Only block states, block entities and status reach the wrapped chunk; heightmaps and
        // structure data stay local, though Minecraft forwards those too.
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                wrapped.levelHeightAccessor, wrapped.biomeRegistry, null);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return allowWrites ? wrapped.setBlockState(pos, state, isMoving) : null;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return wrapped.getBlockEntity(pos);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }
}
