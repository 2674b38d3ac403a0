package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;

import net.minecraft.class_1937;
import net.minecraft.class_2791;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The Fabric platform bridge the loader-agnostic {@code DhHooks} delegates to: real DH
 * {@code ChunkWrapper}/{@code SharedApi} calls, the stock Fabric wrappers, and the
 * band wrappers.
 */
public final class FabricDhBridge implements DhHooks.Bridge {

    @Override
    public void refresh(class_1937 level, class_2791 chunk, ILevelWrapper wrapper) {
        // The chunk is wrapped with the given wrapper, so DH files the update under that level,
        // whether it is a band wrapper or the plain one.
        SharedApi.INSTANCE.applyChunkUpdate(new ChunkWrapper(chunk, wrapper), wrapper, true);
    }

    @Override
    public ILevelWrapper plainWrapper(class_1937 level) {
        if (level instanceof class_3218 server) {
            return ServerLevelWrapper.getWrapper(server);
        }
        // Returns null for a level that is neither a class_3218 nor has field_9236 set. The client
        // lookup is only reached when field_9236 is set.
        return level.field_9236 ? FabricDhClientBridge.plainWrapper(level) : null;
    }

    @Override
    public ILevelWrapper newBandWrapper(class_1937 level, ILevelWrapper base, int band) {
        // Needs both a class_3218 level and a ServerLevelWrapper base. A server level with any
        // other base falls through to the field_9236 check.
        if (level instanceof class_3218 server && base instanceof ServerLevelWrapper serverBase) {
            return new BandServerLevelWrapper(server, serverBase, band);
        }
        // The client wrappers live in a separate class so dedicated servers never load them.
        return level.field_9236 ? FabricDhClientBridge.newBandWrapper(level, base, band) : null;
    }

    @Override
    public IServerPlayerWrapper playerWrapper(class_3222 player) {
        return ServerPlayerWrapper.getWrapper(player);
    }
}
