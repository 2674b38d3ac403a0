package dev.galvimex.bettercubicchunks.neoforge.compat.dh;

import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * NeoForge implementation of {@link DhHooks.Bridge}: the NeoForge level and player
 * wrapper factories ({@link ServerLevelWrapper_neoforge},
 * {@link ServerPlayerWrapper_neoforge}, and the client wrappers through
 * {@link NeoForgeDhClientBridge}) and the {@link SharedApi} chunk-update forwarding.
 */
public final class NeoForgeDhBridge implements DhHooks.Bridge {
    @Override
    public void refresh(Level level, ChunkAccess chunk, ILevelWrapper wrapper) {
        // The chunk is wrapped with the wrapper that was passed in, so the update lands on that
        // wrapper's level, whether it is a band or the plain level.
        SharedApi.INSTANCE.applyChunkUpdate(new ChunkWrapper_neoforge(chunk, wrapper), wrapper, true);
    }

    @Override
    public ILevelWrapper plainWrapper(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            // Server levels are checked first. A level that is neither a ServerLevel nor
            // client-side gets null.
            return ServerLevelWrapper_neoforge.getWrapper(serverLevel);
        }
        // client levels are handled by the client-only bridge
        return level.isClientSide ? NeoForgeDhClientBridge.plainWrapper(level) : null;
    }

    @Override
    public ILevelWrapper newBandWrapper(Level level, ILevelWrapper base, int band) {
        // Both the level and the base must be server types. A ServerLevel paired with a non-server
        // base falls through and gets null, because it is not client-side.
        if (level instanceof ServerLevel serverLevel && base instanceof ServerLevelWrapper_neoforge serverBase) {
            return new BandServerLevelWrapper(serverLevel, serverBase, band);
        }
        // client levels are handled by the client-only bridge
        return level.isClientSide ? NeoForgeDhClientBridge.newBandWrapper(level, base, band) : null;
    }

    @Override
    public IServerPlayerWrapper playerWrapper(ServerPlayer player) {
        return ServerPlayerWrapper_neoforge.getWrapper(player);
    }
}
