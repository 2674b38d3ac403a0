package dev.galvimex.bettercubicchunks.client.compat;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Periodic tally, every 100 game ticks, of the columns and cubes the client
 * currently holds around the player.
 *
 * <p>Only runs when debug logging is enabled in the config; otherwise {@link #tick}
 * returns on the first branch and the columns/cubes are never counted.</p>
 */
final class ClientDebug {

    /**
     * Read once when the class loads, so later config changes do not turn the tally on or off.
     */
    private static final boolean ENABLED = BccConfig.get().debugLogging();

    /**
     * Shared by all levels. If a level's game time is below this value, the tally runs at once
     * and this value restarts from that level's game time.
     */
    private static long lastLog;

    private ClientDebug() {}

    static void tick(ClientLevel level) {
        if (!ENABLED || !CubicDimensions.isCubic(level)) return;

        long now = level.getGameTime();
        if (now >= lastLog && now - lastLog < 100) return;
        lastLog = now;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Scans one column past the render distance. For example, a distance of 12 gives a radius
        // of 13, which is a 27 by 27 square of 729 columns.
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        ChunkPos center = mc.player.chunkPosition();
        int columns = 0;
        int cubes = 0;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Passing false means absent columns are not loaded, so the scan never pulls
                // chunks in.
                LevelChunk chunk = level.getChunkSource()
                        .getChunk(center.x + dx, center.z + dz, false);
                if (chunk == null) continue;
                columns++;
                CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
                // A column with no cubic state counts as a column with zero cubes.
                if (state != null) cubes += state.materializedCount();
            }
        }

        String extra = ClientCompat.SODIUM
                ? " sodiumSections=" + SodiumHooks.sectionCount() : "";
        BetterCubicChunks.LOGGER.info("[client] columns={} cubes={} playerSection={}{}",
                columns, cubes, SectionPos.of(mc.player.blockPosition()), extra);
    }
}
