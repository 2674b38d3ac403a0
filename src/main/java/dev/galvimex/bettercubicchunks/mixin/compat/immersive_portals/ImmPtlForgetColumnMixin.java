/*
 * Watches every packet sent through a game packet listener and follows Immersive Portals
 * redirected packets into the dimension they target. Bundles are opened recursively. For each
 * redirect payload, the inner packet and the dimension int id are read by reflection. When the
 * inner packet is a forget-chunk packet, the id is mapped to a level key, and that level's cubic
 * state is told the player dropped the column. The reflective handles are looked up lazily once,
 * and a non-null payload class is the switch that keeps tracking on.
 */
package dev.galvimex.bettercubicchunks.mixin.compat.immersive_portals;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.lang.reflect.Method;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Immersive Portals redirects some vanilla packets to another dimension
 * by wrapping them in its own custom payload. Forget-chunk packets sent
 * that way are unwrapped here so the cubic level of the target dimension
 * learns that the player dropped the column.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ImmPtlForgetColumnMixin
{
    @Shadow
    @Final
    protected MinecraftServer server;

    /**
     * Static, so the lookup is tried once per class load whatever its outcome.
     */
    @Unique private static boolean bcc$resolved;
    /**
     * Set last in bcc$resolve, so it is non-null only when all three methods were found; it is
     * cleared again when a read fails.
     */
    @Unique @Nullable private static Class<?> bcc$payloadClass;
    @Unique @Nullable private static Method bcc$payloadPacket;
    @Unique @Nullable private static Method bcc$payloadDimension;
    @Unique @Nullable private static Method bcc$intToDimension;

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V", at = @At("HEAD"))
    private void bcc$watchForgetColumn(Packet<?> packet, @Nullable PacketSendListener callback, CallbackInfo ci)
    {
        // send is declared on the common listener, but only game listeners carry a player, so
        // other listeners are skipped.
        if (((Object) this) instanceof ServerGamePacketListenerImpl game)
        {
            bcc$inspect(this.server, game.player, packet);
        }
    }

    @Unique
    private static void bcc$inspect(MinecraftServer server, ServerPlayer player, Packet<?> packet)
    {
        // A bundle is unpacked and each sub-packet is inspected on its own, which also handles
        // nested bundles.
        if (packet instanceof BundlePacket<?> bundle)
        {
            for (Packet<?> sub : bundle.subPackets())
            {
                bcc$inspect(server, player, sub);
            }
            return;
        }
        // bcc$resolve runs only for custom payload packets, and because it returns true only when
        // bcc$payloadClass is set, the isInstance call that follows never dereferences null.
        if (packet instanceof ClientboundCustomPayloadPacket custom
            && bcc$resolve() && bcc$payloadClass.isInstance(custom.payload()))
        {
            try
            {
                // Redirected packets other than forget-chunk packets are left alone.
                if (!(bcc$payloadPacket.invoke(custom.payload()) instanceof ClientboundForgetLevelChunkPacket forget))
                {
                    return;
                }
                // serverIntToDimKey is static, so the receiver is null; the int id read from the
                // payload is passed as its second argument.
                Object dimension = bcc$intToDimension.invoke(null, server,
                    bcc$payloadDimension.invoke(custom.payload()));
                if (!(dimension instanceof ResourceKey<?> key))
                {
                    return;
                }

                // getLevel returns null for a key with no loaded level, and the next line checks
                // for that.
                @SuppressWarnings("unchecked")
                ServerLevel level = server.getLevel((ResourceKey<Level>) key);
                CubicServerLevel cubic = level == null ? null : ((ICubicServerLevel) level).bcc$cubic();
                if (cubic != null)
                {
                    // The column position comes from the unwrapped packet, while the level comes
                    // from the redirect's dimension rather than the player's current level.
                    cubic.onColumnDropped(player, forget.pos());
                }
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                // bcc$resolved stays true, so clearing the class below makes bcc$resolve return
                // false from now on and ends all further inspection.
                BetterCubicChunks.LOGGER.warn(
                    "Could not read an Immersive Portals redirected packet; column forgets are no longer tracked", e);
                // Resolution succeeded but the shape changed under us: stop retrying.
                bcc$payloadClass = null;
            }
        }
    }

    @Unique
    private static boolean bcc$resolve()
    {
        if (!bcc$resolved)
        {
            // Set before the attempt so a failed lookup is not retried on every packet.
            bcc$resolved = true;
            try
            {
                Class<?> payload = Class.forName(
                    "qouteall.imm_ptl.core.network.PacketRedirection$Payload");
                bcc$payloadPacket = payload.getMethod("packet");
                bcc$payloadDimension = payload.getMethod("dimensionIntId");
                bcc$intToDimension = Class.forName("qouteall.imm_ptl.core.api.PortalAPI").getMethod(
                    "serverIntToDimKey", MinecraftServer.class, int.class);
                bcc$payloadClass = payload;
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                // LinkageError also covers class-loading failures such as NoClassDefFoundError.
                BetterCubicChunks.LOGGER.warn(
                    "Immersive Portals' packet redirection was not found; column forgets are not tracked", e);
            }
        }
        return bcc$payloadClass != null;
    }
}
