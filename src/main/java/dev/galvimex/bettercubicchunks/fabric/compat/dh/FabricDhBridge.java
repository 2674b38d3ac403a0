package dev.galvimex.bettercubicchunks.fabric.compat.dh;

import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The Fabric platform bridge the loader-agnostic {@code DhHooks} delegates to: real DH
 * {@code ChunkWrapper}/{@code SharedApi} calls, the stock Fabric wrappers, and the
 * band wrappers.
 */
public final class FabricDhBridge implements DhHooks.Bridge {

    @Override
    public void refresh(Level level, ChunkAccess chunk, ILevelWrapper wrapper) {
        // The chunk is wrapped with the given wrapper, so DH files the update under that level,
        // whether it is a band wrapper or the plain one.
        SharedApi.INSTANCE.applyChunkUpdate(new ChunkWrapper(chunk, wrapper), wrapper, true);
    }

    @Override
    public ILevelWrapper plainWrapper(Level level) {
        if (level instanceof ServerLevel server) {
            return ServerLevelWrapper.getWrapper(server);
        }
        // Returns null for a level that is neither a ServerLevel nor has isClientSide set. The client
        // lookup is only reached when isClientSide is set.
        return level.isClientSide ? FabricDhClientBridge.plainWrapper(level) : null;
    }

    @Override
    public ILevelWrapper newBandWrapper(Level level, ILevelWrapper base, int band) {
        // Needs both a ServerLevel level and a ServerLevelWrapper base. A server level with any
        // other base falls through to the isClientSide check.
        if (level instanceof ServerLevel server && base instanceof ServerLevelWrapper serverBase) {
            return new BandServerLevelWrapper(server, serverBase, band);
        }
        // The client wrappers live in a separate class so dedicated servers never load them.
        return level.isClientSide ? FabricDhClientBridge.newBandWrapper(level, base, band) : null;
    }

    @Override
    public IServerPlayerWrapper playerWrapper(ServerPlayer player) {
        return ServerPlayerWrapper.getWrapper(player);
    }
}
