/*
 * Gives read access to the network Connection of a server packet listener. Together with the
 * connection accessor, this reaches the underlying channel.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerCommonPacketListenerAccessor {
    @Accessor("connection")
    Connection bcc$getConnection();
}
