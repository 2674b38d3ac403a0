// Stand-in for Minecraft's BlockRenderDispatcher, not the real one: a blank model for each block state (no models are baked).
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> new SimpleBakedModel(List.of(), Map.of(), true, true, false, null, null, ItemOverrides.EMPTY));
    }
}
