/*
 * Drives stock Distant Horizons on a single-player client across a tall cubic dimension. The mod
 * is initialised, DH's server side is loaded, a cubic-tagged dimension type from -8192 to 8192 is
 * registered, and a client level and player are built on it. Each frame() renders LODs and then
 * reads the DH level attached to the wrapped client level. The test checks that level's band,
 * heights and ceiling, that LOD passes are held back when the camera jumps far, and that returning
 * to band 0 through DhClientBands.tick swaps to the plain level and unloads the band's DH level.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftClientWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.ClientApi;
import com.seibel.distanthorizons.core.api.internal.ServerApi;
import com.seibel.distanthorizons.core.level.DhClientLevel;

import dev.galvimex.bettercubicchunks.InGame;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.fabric.BetterCubicChunksFabric;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Stock Distant Horizons on a single-player client: DH's client level is the one of the viewer's band. */
@ExtendWith(InGame.class)
@InGame.Client
@InGame.Mods({"distanthorizons"})
class DhClientBandsTest {
    @BeforeAll
    static void stockDh() {
        // Set once, before any test runs, so the harness uses stock Distant Horizons.
        System.setProperty("host.dh", "stock");
    }

    /** A frame of the shown level, as DH renders it; returns DH's level of it once the frame's pass has ended. */
    private static DhClientLevel frame() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // Renders at the player's block X and Z and blocks on the returned future, so the pass has
        // ended before the DH level is read.
        ClientApi.INSTANCE.renderLods(ClientLevelWrapper.getWrapperIfDifferent(MinecraftClientWrapper.INSTANCE.getWrappedClientLevel(),
                minecraft.level), minecraft.player.getBlockX(), minecraft.player.getBlockZ()).get();
        return (DhClientLevel) MinecraftClientWrapper.INSTANCE.getWrappedClientLevel().getDhLevel();
    }

    @Test
    void theShownLevelIsDhsLevelOfTheViewersBandWithItsHeightsAndCeilingAndItsRetrievalFollowsTheCamera() throws Exception {
        new BetterCubicChunksFabric().onInitialize();
        ServerApi.INSTANCE.serverLoadEvent(new IntegratedServer(null), ServerLevelWrapper::getWrapper);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bcc_test", "tall");
        Holder.Reference<DimensionType> type = new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE)
                .register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(-8192, 16384));
        // The cubic tag is what makes this dimension cubic for the mod.
        type.bindTags(List.of(CubicDimensions.CUBIC_TAG));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, id), type, null);
        minecraft.player = new LocalPlayer(minecraft.level, new ClientPacketListener(new Connection(null), Set.of()));
        // band -1 (Y -4400..-320) ends below the sea level: DH sees a ceiling
        minecraft.player.setPos(8, -2000, 8);
        // DH learns of the client level only after the player has been placed, so its first band
        // is the one at Y -2000.
        ClientApi.INSTANCE.clientLevelLoadEvent(ClientLevelWrapper.getWrapper(minecraft.level, false));
        DhClientLevel below = frame();
        // Band -1 reaches from -320 - 4080 = -4400 up to -320, and it reports a ceiling.
        assertEquals(List.of(-1, -4400, -320, true),
                List.of(DhBands.bandOf(below.getLevelWrapper()), below.minY, below.maxY, below.ceiling));
        // The first frame started one LOD pass.
        assertEquals(1, below.tree.passesStarted);
        // a pass queued 1000 blocks away from where the tree now is does not start; the next one does
        minecraft.player.setPos(1008, -2000, 8);
        frame();
        assertEquals(1, below.tree.passesStarted);
        frame();
        assertEquals(2, below.tree.passesStarted);

        // Y 100 is inside band 0, which runs from -320 to 3760.
        minecraft.player.setPos(1008, 100, 8);
        // The band tick is what moves DH off the band -1 level; the next frame then picks up the
        // plain one.
        DhClientBands.tick(minecraft.level);
        DhClientLevel plain = frame();
        // Band 0 uses the level's ordinary wrapper, not a band copy.
        assertSame(ClientLevelWrapper.getWrapper(minecraft.level), plain.getLevelWrapper());
        assertEquals(List.of(-320, 3760, false), List.of(plain.minY, plain.maxY, plain.ceiling));
        // Leaving band -1 detaches that band's DH level.
        assertNull(below.getLevelWrapper().getDhLevel());
    }
}
