// Stand-in for Minecraft's Block, not the real one: a block type with its default state.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final BlockState defaultState;

    public Block() {
        this(Map.of());
    }

    protected Block(Map<Property<?>, Comparable<?>> defaultValues) {
        this.defaultState = new BlockState(this, defaultValues);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public Component getName() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable(id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath());
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            updated = updated.updateShape(direction, level.getBlockState(neighbour), level, pos, neighbour);
        }
        return updated;
    }

    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public float getSpeedFactor() {
        return 1.0F;
    }

    /**
     * Does nothing here, unlike Minecraft, which stops the entity's vertical movement after it
     * lands.
     */
    public void updateEntityAfterFallOn(BlockGetter level, Entity entity) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }
}
