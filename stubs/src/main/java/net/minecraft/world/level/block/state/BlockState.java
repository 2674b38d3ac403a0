// Stand-in for Minecraft's BlockState, not the real one: a block plus property values, one shared instance per combination.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    public static final Codec<BlockState> CODEC = new Codec<>() {
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T name = map.get("Name");
                DataResult<String> id = name == null ? DataResult.error(() -> "No Name in " + input) : ops.getStringValue(name);
                return id.flatMap(n -> {
                    ResourceLocation location = ResourceLocation.tryParse(n);
                    Block block = location == null ? null : BuiltInRegistries.BLOCK.getOptional(location).orElse(null);
                    if (block == null) return DataResult.error(() -> "Unknown block: " + n);
                    BlockState state = block.defaultBlockState();
                    Map<String, T> properties = map.get("Properties") == null ? Map.of() : ops.getMap(map.get("Properties")).result().orElse(Map.of());
                    for (Property<?> property : state.getProperties()) {
                        T value = properties.get(property.getName());
                        String text = value == null ? null : ops.getStringValue(value).result().orElse(null);
                        if (text != null) state = withValue(state, property, text);
                    }
                    return DataResult.success(Pair.of(state, input));
                });
            });
        }

        public <T> DataResult<T> encode(BlockState state, DynamicOps<T> ops, T prefix) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (id == null) return DataResult.error(() -> "Unregistered block: " + state);
            Map<String, T> map = new LinkedHashMap<>();
            map.put("Name", ops.createString(id.toString()));
            if (!state.values.isEmpty()) {
                Map<String, T> properties = new LinkedHashMap<>();
                state.values.forEach((property, value) -> properties.put(property.getName(), ops.createString(name(property, value))));
                map.put("Properties", ops.createMap(properties));
            }
            return DataResult.success(ops.createMap(map));
        }
    };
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

    @SuppressWarnings("unchecked")
    private static <V extends Comparable<V>> String name(Property<V> property, Comparable<?> value) {
        return property.getName((V) value);
    }

    private static <V extends Comparable<V>> BlockState withValue(BlockState state, Property<V> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    /**
     * Any non-air block without a fluid occludes here, unlike Minecraft, where leaves and glass,
     * for example, do not.
     */
    public boolean canOcclude() {
        return !isAir() && getFluidState().isEmpty();
    }

    public boolean blocksMotion() {
        return canOcclude();
    }

    /**
     * Fixed at 15 or 0 here. Minecraft reads it from the block, so water and leaves, for example,
     * dim light by one.
     */
    public int getLightBlock(BlockGetter level, BlockPos pos) {
        return canOcclude() ? 15 : 0;
    }

    /**
     * Only lava gives light in this stub. In Minecraft each block sets its own emission, such as
     * torches and glowstone.
     */
    public int getLightEmission() {
        return owner == Blocks.LAVA ? 15 : 0;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /**
     * Every block but air maps as stone here, unlike Minecraft, where each block has its own map
     * colour.
     */
    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner == Blocks.AIR ? MapColor.NONE : MapColor.STONE;
    }

    /**
     * Always false in this stub, unlike Minecraft, which reports whether the block belongs to the
     * tag.
     */
    public boolean is(TagKey<Block> tag) {
        return false;
    }

    /**
     * Always false here, unlike Minecraft, where blocks such as grass and crops tick randomly.
     * randomTick below does nothing.
     */
    public boolean isRandomlyTicking() {
        return false;
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public BlockState updateShape(Direction direction, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbourState, level, pos, neighbourPos);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        return canOcclude();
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
