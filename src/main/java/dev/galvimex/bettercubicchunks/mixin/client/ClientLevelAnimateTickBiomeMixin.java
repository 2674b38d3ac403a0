/*
 * Memoises the biome lookups that doAnimateTick makes. Each animateTick call is counted, and each
 * getBiome call inside doAnimateTick is redirected through a direct-mapped cache keyed on the
 * position's quarter-block cell. An entry counts as stale once it is 100 or more counted calls
 * old.
 */
package dev.galvimex.bettercubicchunks.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelAnimateTickBiomeMixin {
    // Caches the biome lookups doAnimateTick makes, per quarter-block cell,
    // for a limited number of animateTick calls.
    @Unique private static final int BCC_BIOME_CACHE_SIZE = 8192;
    @Unique private static final int BCC_BIOME_CACHE_TICKS = 100;
    @Unique private final long[] bcc$biomeKeys = new long[BCC_BIOME_CACHE_SIZE];
    @Unique private final Holder<?>[] bcc$biomeValues = new Holder<?>[BCC_BIOME_CACHE_SIZE];
    @Unique private final int[] bcc$biomeTicks = new int[BCC_BIOME_CACHE_SIZE];
    @Unique private int bcc$animateTicks;

    @Inject(method = "animateTick", at = @At("HEAD"), require = 0)
    private void bcc$countAnimateTick(final int x, final int y, final int z, final CallbackInfo ci) {
        bcc$animateTicks++;
    }

    @Redirect(
        method = "doAnimateTick",
        at = @At(value = "INVOKE", target = "getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),
        require = 0
    )
    @SuppressWarnings("unchecked")
    private Holder<Biome> bcc$cachedBiome(final ClientLevel level, final BlockPos pos) {
        // Packs the cell, which is the position shifted right by 2, into one long: 21 bits each
        // for x and z and 22 bits for y. For example x 10, y 64, z 0 gives cells 2, 16, 0 and key
        // 2 | 16 << 42.
        final long key = (pos.getX() >> 2) & 0x1FFFFFL
                | ((pos.getZ() >> 2) & 0x1FFFFFL) << 21
                | ((pos.getY() >> 2) & 0x3FFFFFL) << 42;
        long h = key * -7046029254386353131L;
        h ^= h >>> 29;
        final int slot = (int) h & (BCC_BIOME_CACHE_SIZE - 1);
        final int now = bcc$animateTicks;
        // The null check matters for the cell with key 0, which would otherwise match an untouched
        // slot. A colliding cell simply overwrites the slot.
        if (bcc$biomeKeys[slot] == key && bcc$biomeValues[slot] != null && now - bcc$biomeTicks[slot] < BCC_BIOME_CACHE_TICKS) return (Holder<Biome>) bcc$biomeValues[slot];
        final Holder<Biome> biome = level.getBiome(pos);
        bcc$biomeKeys[slot] = key;
        bcc$biomeValues[slot] = biome;
        bcc$biomeTicks[slot] = now;
        return biome;
    }
}
