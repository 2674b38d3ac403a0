/*
 * Runs an unattended client session by doing work on every client tick. It clicks through blocking
 * screens and waits until a level and a player exist. It then counts in-world ticks and fires
 * steps at fixed tick numbers: teleport, optional mixin audit, periodic status logs, one
 * screenshot and shutdown. The tick counter resets whenever the level or player is missing, so the
 * whole schedule restarts from zero after that.
 */
package dev.galvimex.bettercubicchunks.neoforge.client;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubicStats;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Client boot smoke test (-Dbcc.smoke).
 *
 * <p>Auto-presses through startup screens, teleports a creative, flying player to
 * {@code bcc.smoke.at}, logs state every 10 seconds (client columns/cubes/missing plus server
 * MSPT and cube counters), takes one screenshot, and quits the game after
 * {@code bcc.smoke.seconds}.
 */
public final class NeoForgeSmokeTest {
    private static final Logger LOG = LoggerFactory.getLogger("BCC-Smoke");
    /**
     * A value of -1 means not in a level. The first in-world tick raises it to 0, which also
     * triggers the every-200-ticks status log at once.
     */
    private static int ticks = -1;
    /**
     * This counter is never reset, so the "waiting" log fires every 100 idle ticks counted over
     * the whole run.
     */
    private static int idleTicks;

    private NeoForgeSmokeTest() {}

    public static void register() {
        LOG.info("[smoke] NeoForge run");
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick(Minecraft.getInstance()));
    }

    private static void tick(Minecraft mc) {
        // Keep ticking while backgrounded so the game can run/quit unattended.
        mc.options.pauseOnLostFocus = false;

        // Only one of these screens is handled per tick. Each press happens before the level
        // check, so menus are cleared even while no level exists.
        if (mc.screen instanceof BackupConfirmScreen) {
            press(mc, "selectWorld.backupJoinSkipButton");
        } else if (mc.screen instanceof AccessibilityOnboardingScreen) {
            press(mc, "gui.continue");
        } else if (mc.screen instanceof DeathScreen) {
            press(mc, "deathScreen.respawn");
        }

        if (mc.level == null || mc.player == null) {
            ticks = -1;
            if (++idleTicks % 100 == 0) {
                LOG.info("[smoke] waiting for a level; screen={}",
                        mc.screen == null ? "none" : mc.screen.getClass().getName());
            }
            return;
        }

        ticks++;
        // Re-read on every tick; the default is 90 seconds.
        int seconds = Integer.getInteger("bcc.smoke.seconds", 90);
        if (ticks == 60) {
            // Parsed as integer block coordinates, with x and z shifted to the block centre. For
            // example, the default "0,200,0" gives 0.5, 200.0, 0.5.
            String[] at = System.getProperty("bcc.smoke.at", "0,200,0").split(",");
            double x = Integer.parseInt(at[0].trim()) + 0.5;
            double y = Integer.parseInt(at[1].trim());
            double z = Integer.parseInt(at[2].trim()) + 0.5;
            mc.options.hideGui = true;
            IntegratedServer server = mc.getSingleplayerServer();
            if (server != null) {
                // Player changes run on the server thread through execute rather than on the
                // client tick thread. Every online player is moved, each into the overworld.
                server.execute(() -> {
                    for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                        sp.setGameMode(GameType.CREATIVE);
                        sp.teleportTo(server.overworld(), x, y, z, 0f, 30f);
                        sp.getAbilities().flying = true;
                        sp.onUpdateAbilities();
                        LOG.info("[smoke] server: {} is now at {}", sp.getScoreboardName(),
                                sp.blockPosition().toShortString());
                    }
                });
            }
        }
        // Opt-in mixin audit (bcc.smoke.audit).
        if (ticks == 160 && Boolean.getBoolean("bcc.smoke.audit")) {
            // Throwable is caught so a failed audit is logged and the run goes on to its
            // screenshot and shutdown.
            try {
                MixinEnvironment.getCurrentEnvironment().audit();
                LOG.info("[smoke] mixin audit passed");
            } catch (Throwable t) {
                LOG.error("[smoke] mixin audit failed", t);
            }
        }
        // Logs every 10 seconds plus once at the final mark. For example, with seconds=90 the
        // extra log lands at tick 1900, which is t=95s.
        if (ticks % 200 == 0 || ticks == (5 + seconds) * 20) {
            IntegratedServer server = mc.getSingleplayerServer();
            LOG.info("[smoke] t={}s player at {} fps={} | {} | {} | {}", ticks / 20,
                    mc.player.blockPosition().toShortString(), mc.getFps(), clientState(mc),
                    server == null ? "" : String.format(Locale.ROOT, "mspt=%.1f", server.getAverageTickTimeNanos() / 1e6),
                    CubicStats.summary());
        }
        // With seconds=90 the screenshot is taken at tick 1920 and the game stops at tick 1960.
        // That gives each step a one- or two-second gap after the final log.
        if (ticks == (6 + seconds) * 20) {
            Screenshot.grab(mc.gameDirectory, "smoke.png", mc.getMainRenderTarget(),
                    c -> LOG.info("[smoke] screenshot smoke"));
        }
        if (ticks == (8 + seconds) * 20) {
            mc.stop();
        }
    }

    /** Click the screen button whose translation key is {@code translationKey}. */
    private static void press(Minecraft mc, String translationKey) {
        // Only the first matching button is pressed. If none matches, nothing happens and the next
        // tick tries again.
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof Button button && button.getMessage().getContents() instanceof TranslatableContents tc
                    && tc.getKey().equals(translationKey)) {
                LOG.info("[smoke] pressing '{}' on {}", button.getMessage().getString(),
                        mc.screen.getClass().getSimpleName());
                button.onPress();
                return;
            }
        }
    }

    /**
     * Builds one status string. It counts loaded columns in the square of the render distance and
     * totals their materialised cubes. It also counts missing cube slots in a 9x9 block of
     * columns, 9 cube layers tall, centred on the player.
     */
    private static String clientState(Minecraft mc) {
        int radius = mc.options.getEffectiveRenderDistance();
        ChunkPos center = mc.player.chunkPosition();
        int columns = 0;
        int cubes = 0;
        int missingNear = 0; // cube slots missing data within +/-4 columns of the player
        // Shifting right by 4 floors the block Y to its 16-high section index. For example, Y=-1
        // gives -1 and Y=200 gives 12.
        int cubeY = mc.player.blockPosition().getY() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = mc.level.getChunkSource().getChunk(center.x + dx, center.z + dz, false);
                // The cast relies on every client LevelChunk implementing ICubicColumn.
                CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
                if (chunk != null) {
                    columns++;
                    if (state != null) {
                        cubes += state.materializedCount();
                    }
                }
                if (Math.abs(dx) <= 4 && Math.abs(dz) <= 4) {
                    for (int dy = -4; dy <= 4; dy++) {
                        int y = cubeY + dy;
                        // Layers outside the level's section range are skipped. Near the build
                        // limits the count can therefore stay below the 9 slots per column.
                        if (y >= mc.level.getMinSection() && y < mc.level.getMaxSection()) {
                            // An unloaded column, or one without cubic state, counts every
                            // in-range layer as missing.
                            if (state == null || !state.hasData(state.indexOfSectionY(y))) {
                                missingNear++;
                            }
                        }
                    }
                }
            }
        }
        return "columns=" + columns + " cubes=" + cubes + " missingWithin4=" + missingNear;
    }
}
