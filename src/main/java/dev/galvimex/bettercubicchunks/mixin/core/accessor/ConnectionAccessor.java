/*
 * Gives read access to the Netty channel under a Connection, through an accessor that Mixin
 * generates.
 */
package dev.galvimex.bettercubicchunks.mixin.core.accessor;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ConnectionAccessor {
    @Accessor("channel")
    Channel bcc$getChannel();
}
