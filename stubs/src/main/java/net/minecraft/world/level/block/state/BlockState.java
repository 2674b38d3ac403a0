// Stand-in for Minecraft's BlockState, not the real one: a block plus property values, one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BlockState {
    private static final Map<Key, BlockState> STATES = new HashMap<>();
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
        synchronized (STATES) {
            STATES.putIfAbsent(new Key(owner, this.values), this);
        }
        Block.BLOCK_STATE_REGISTRY.add(this);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return false;
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return (owner == Blocks.WATER ? Fluids.WATER : owner == Blocks.LAVA ? Fluids.LAVA : Fluids.EMPTY).defaultFluidState();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        synchronized (STATES) {
            BlockState found = STATES.get(new Key(owner, Map.copyOf(changed)));
            return found != null ? found : new BlockState(owner, changed);
        }
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString());
    }

    private record Key(Block owner, Map<Property<?>, Comparable<?>> values) {
    }
}
