/*
 * Runs scripted in-game test scenarios for the client. register picks one named scenario, which
 * fills a timeline of actions keyed by client tick, and then hooks a per-tick handler and a
 * per-frame handler. On each tick where a level and player exist, tick() advances a shared
 * counter, fires the timeline actions whose tick matches exactly, advances an optional sequence of
 * steps with wait conditions, and applies the current per-tick control, which can hold the camera
 * or move the player. Player moves are queued on the integrated server thread through
 * server.execute, while camera angles are set on the client player. Results go out as log lines
 * prefixed [smoke], as screenshots and as frame-time statistics, and each scenario ends by
 * stopping the client.
 */
package dev.galvimex.bettercubicchunks.fabric.client;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.VerticalDistanceOption;
import dev.galvimex.bettercubicchunks.compat.portals.PortalCompat;
import dev.galvimex.bettercubicchunks.core.CubicStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scripted client smoke scenarios: timed steps that move the player, log the loaded state and take
 * screenshots, selected by name.
 */
public final class BccSmokeTest {
	private static final Logger LOG = LoggerFactory.getLogger("BCC-Smoke");
	/**
	 * True when the distanthorizons mod is loaded. It gates the DH line in report and the DH-only
	 * steps of the gen scenario.
	 */
	private static final boolean DH = FabricLoader.getInstance().isModLoaded("distanthorizons");
	/**
	 * True when the immersive_portals mod is loaded. Without it, the portals scenario only
	 * schedules a stop.
	 */
	private static final boolean IP = FabricLoader.getInstance().isModLoaded("immersive_portals");

	/**
	 * A timeline action. Its tick counts from the first tick on which a level and player exist,
	 * and it fires only on the tick equal to it.
	 */
	record Step(int tick, String name, Consumer<net.minecraft.client.Minecraft> action) {
	}

	/**
	 * Filled once by the chosen scenario inside register. tick() scans the whole list every tick,
	 * so steps sharing a tick all run, in insertion order.
	 */
	private static final List<Step> STEPS = new ArrayList<>();
	/**
	 * Ticks since a level and player appeared. It is -1 while waiting, so the first running tick
	 * is 0, and it goes back to -1 whenever the level or player goes away, which starts the
	 * timeline over.
	 */
	private static int ticks = -1;
	/**
	 * Counts ticks spent without a level; it is used only to space the waiting log to once per 100
	 * ticks.
	 */
	private static int idleTicks;
	/**
	 * Value of ticks when the last periodic status line was written.
	 */
	private static long lastReport;

	private BccSmokeTest() {
	}

	/**
	 * Must be called once, before ticking starts. An unknown name throws before any handler is
	 * hooked, and so does a malformed bcc.smoke.at property for gen, so nothing is ever scheduled.
	 * Steps are queued first, then the handlers are registered.
	 */
	public static void register(String scenario) {
		// Every scenario announces itself before anything else happens.
		LOG.info("[smoke] scenario {}", scenario);
		switch (scenario) {
			case "cubes" -> cubes();
			case "gen" -> gen();
			case "vertical" -> vertical();
			case "portals" -> portals();
			case "dh-cubic" -> dhCubic();
			case "dh-cubic-diag" -> dhCubicDiag();
			case "dh-bench" -> dhBench();
			case "dh-cubic-quality" -> dhCubicQuality();
			case "dh-cubic-userpath" -> dhCubicUserPath();
			case "dh-bands" -> dhBands();
			default -> throw new IllegalArgumentException("Unknown smoke scenario " + scenario);
		}

		// The tick handler drives the timeline, sequence and control. The frame handler only
		// matters while dh-bench records frame times.
		ClientTickEvents.END_CLIENT_TICK.register(BccSmokeTest::tick);
		WorldRenderEvents.END.register(context -> onFrame());
	}

	/**
	 * Converts seconds to ticks at 20 per second, so at(5, ...) fires on tick 100 after the level
	 * appears.
	 */
	private static void at(int seconds, String name, Consumer<net.minecraft.client.Minecraft> action) {
		STEPS.add(new Step(seconds * 20, name, action));
	}

	// --- The band test: surface -> sky -> deep caverns -> back. ---

	private static void dhBands() {
		// This scenario uses the three-argument teleport, so the pitch is 45 and no control holds
		// the view. Each stage waits 35 to 55 seconds before reporting and shoots two seconds
		// after the report.
		at(3, "setup", BccSmokeTest::setupPlayer);
		at(5, "surface", mc -> teleport(mc, 0, 200, 0));
		at(40, "surface-state", mc -> report(mc, "surface"));
		at(42, "surface-shot", mc -> grab(mc, "dh-surface"));
		at(45, "sky", mc -> teleport(mc, 0, 2700, 0));
		at(100, "sky-state", mc -> report(mc, "sky"));
		at(102, "sky-shot", mc -> grab(mc, "dh-sky"));
		at(105, "caverns", mc -> teleport(mc, 0, -1600, 0));
		at(160, "caverns-state", mc -> report(mc, "caverns"));
		at(162, "caverns-shot", mc -> grab(mc, "dh-caverns"));
		at(165, "back", mc -> teleport(mc, 0, 200, 0));
		at(200, "back-state", mc -> report(mc, "back"));
		// Stopping the client ends the run, so no later entry in STEPS would fire.
		at(202, "stop", net.minecraft.client.Minecraft::stop);
	}

	// --- DH over cubic chunks at several heights, with DH's debug views. ---

	private static void dhCubic() {
		// setup also installs holdView as the control, so every later tick pins yaw 0 and whatever
		// pitch the last teleport or settle call stored.
		at(3, "setup", mc -> {
			setupPlayer(mc);
			DhDebug.reset();
			control = BccSmokeTest::holdView;
		});
		at(5, "surface", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 300, 0.5, 12));
		// Moves each player to 60 blocks above the topmost block found under 0.5, 0.5, keeping
		// pitch 12.
		at(60, "surface-settle", mc -> aboveGround(mc, 60, 12));
		at(110, "surface-state", mc -> {
			report(mc, "surface");
			// Logs what the reflective probe says about block 0,40,0, or a probe unavailable line
			// when its class cannot be found.
			DhDebug.probe(0, 40, 0);
		});
		at(112, "surface-shot", mc -> grab(mc, "cubic-surface"));
		// Detail colouring stays on for five seconds, long enough for its shot, and is then turned
		// off.
		at(114, "surface-detail", mc -> DhDebug.detail(true));
		at(119, "surface-detail-shot", mc -> grab(mc, "cubic-surface-detail"));
		at(121, "surface-detail-off", mc -> DhDebug.detail(false));

		at(123, "mid", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 450, 0.5, 8));
		at(175, "mid-state", mc -> report(mc, "mid"));
		at(177, "mid-shot", mc -> grab(mc, "cubic-mid"));
		// lod-only and then detail are both switched on here; reset at mid-off clears them
		// together.
		at(179, "mid-lod-only", mc -> DhDebug.lodOnly(true));
		at(183, "mid-lod-only-shot", mc -> grab(mc, "cubic-mid-lodonly"));
		at(185, "mid-detail", mc -> DhDebug.detail(true));
		at(189, "mid-detail-shot", mc -> grab(mc, "cubic-mid-detail"));
		at(191, "mid-off", mc -> DhDebug.reset());

		// Pitch 55 looks further down from the 1400 height.
		at(193, "high", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 1400, 0.5, 55));
		at(255, "high-state", mc -> report(mc, "high"));
		at(257, "high-shot", mc -> grab(mc, "cubic-high"));

		// After this teleport the player is inside terrain until caverns-settle moves it, 25
		// seconds later.
		at(260, "caverns", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, -1600, 0.5, 10));
		// Move into the tallest air pocket nearby so the shot is not taken inside rock.
		at(285, "caverns-settle", mc -> intoOpenAir(mc, 10));
		at(325, "caverns-state", mc -> report(mc, "caverns"));
		at(327, "caverns-shot", mc -> grab(mc, "cubic-caverns"));

		// Returns to the surface spot and settles 60 above ground again, so the back shots can be
		// set against the first surface ones.
		at(330, "back", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 300, 0.5, 12));
		at(360, "back-settle", mc -> aboveGround(mc, 60, 12));
		at(390, "back-state", mc -> report(mc, "back"));
		at(392, "back-shot", mc -> grab(mc, "cubic-back"));
		at(394, "back-lod-only", mc -> DhDebug.lodOnly(true));
		at(398, "back-lod-only-shot", mc -> grab(mc, "cubic-back-lodonly"));

		// Looking straight down from high above the ocean.
		at(400, "ocean-top", mc -> {
			// Lod-only is still on from back-lod-only and is cleared before the ocean shots.
			DhDebug.lodOnly(false);
			teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 700, 200.5, 90);
		});
		at(440, "ocean-top-shot", mc -> grab(mc, "cubic-ocean-top"));
		at(442, "ocean-top-detail", mc -> DhDebug.detail(true));
		at(446, "ocean-top-detail-shot", mc -> grab(mc, "cubic-ocean-top-detail"));
		// reset before stop leaves DH's debug settings off.
		at(448, "stop", mc -> {
			DhDebug.reset();
			mc.stop();
		});
	}

	/**
	 * Searches a 7 by 7 grid of columns, 16 blocks apart at offsets -48 to 48, over 200 blocks
	 * above and below each player for the longest vertical run of air. It then places the player
	 * inside that pocket, flying, on the server thread. On the client only the held pitch changes.
	 */
	private static void intoOpenAir(net.minecraft.client.Minecraft mc, float pitch) {
		// Stored at once, so holdView on the client uses the new pitch even before the server task
		// runs.
		heldPitch = pitch;
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
				net.minecraft.server.level.ServerLevel level = sp.serverLevel();
				net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
				// The roomiest air pocket within reach.
				int bestLength = 0;
				// Start of the best run; it is read only once bestLength reaches 6.
				int bestBottom = Integer.MIN_VALUE;
				int bestX = sp.getBlockX();
				int bestZ = sp.getBlockZ();
				for (int dx = -48; dx <= 48; dx += 16) {
					for (int dz = -48; dz <= 48; dz += 16) {
						int x = sp.getBlockX() + dx;
						int z = sp.getBlockZ() + dz;
						int run = 0;
						for (int y = sp.getBlockY() - 200; y <= sp.getBlockY() + 200; y++) {
							if (level.getBlockState(pos.set(x, y, z)).isAir()) {
								run++;
								// Only a strictly longer run replaces the best. Ties keep the
								// first found: smallest dx, then smallest dz, then lowest y.
								if (run > bestLength) {
									bestLength = run;
									// A run of length run that ends at y starts at y - run + 1.
									// For example, a run of 10 ending at -1591 starts at -1600.
									bestBottom = y - run + 1;
									bestX = x;
									bestZ = z;
								}
							} else {
								run = 0;
							}
						}
					}
				}
				// Pockets shorter than six blocks are rejected, and that player stays where it is.
				if (bestLength < 6) {
					LOG.info("[smoke] no open air near {}", sp.blockPosition().toShortString());
					continue;
				}
				// Stands a third of the way up the pocket, at most 24 blocks, plus 2. A 90-block
				// run from -1650 gives -1650 + 24 + 2 = -1624.
				int y = bestBottom + Math.min(bestLength / 3, 24) + 2;
				// Yaw 0 matches the yaw that holdView keeps on the client.
				sp.teleportTo(level, bestX + 0.5, y, bestZ + 0.5, 0.0f, pitch);
				sp.getAbilities().flying = true;
				sp.onUpdateAbilities();
				LOG.info(
					"[smoke] server: open air {} blocks tall from {}, player now at {}",
					bestLength,
					bestBottom,
					sp.blockPosition().toShortString()
				);
			}
		});
	}

	// --- DH diagnosis: probes, each DH debug view, then the same views looking down. ---

	private static void dhCubicDiag() {
		at(3, "setup", mc -> {
			setupPlayer(mc);
			DhDebug.reset();
			control = BccSmokeTest::holdView;
		});
		at(5, "surface", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 300, 0.5, 12));
		at(100, "state", mc -> {
			report(mc, "diag");
			// Seven probe points: three heights above the origin, the origin itself, and three
			// offsets at y 50 along x and z.
			for (int[] p : new int[][] {{0, 300, 0}, {0, 100, 0}, {0, 50, 0}, {0, 0, 0}, {96, 50, 0}, {0, 50, 160}, {-300, 50, 0}}) {
				DhDebug.probe(p[0], p[1], p[2]);
			}
		});
		at(102, "shot-normal", mc -> grab(mc, "diag-normal"));
		at(104, "lod-only", mc -> DhDebug.lodOnly(true));
		at(109, "shot-lodonly", mc -> grab(mc, "diag-lodonly"));
		at(111, "detail", mc -> DhDebug.detail(true));
		at(116, "shot-detail", mc -> grab(mc, "diag-detail"));

		// Same spot at pitch 75. Lod-only and detail are both still on, so the first downward shot
		// has both views, and each later shot drops one.
		at(118, "look-down", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 300, 0.5, 75));
		at(124, "shot-down-detail", mc -> {
			grab(mc, "diag-down-detail");
		});
		at(126, "detail-off", mc -> DhDebug.detail(false));
		at(131, "shot-down-lodonly", mc -> {
			grab(mc, "diag-down-lodonly");
		});
		at(133, "lod-only-off", mc -> DhDebug.lodOnly(false));
		at(138, "shot-down-normal", mc -> grab(mc, "diag-down-normal"));
		at(140, "stop", mc -> {
			DhDebug.reset();
			mc.stop();
		});
	}

	// --- Frame-time benchmark: standing still, then flying south. ---

	private static void dhBench() {
		at(3, "setup", mc -> {
			setupPlayer(mc);
			DhDebug.reset();
			control = BccSmokeTest::holdView;
		});
		at(5, "start", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 520, 0.5, 10));
		// Frame recording runs from 90 to 120 seconds, about 30 seconds of standing still.
		at(90, "static", mc -> {
			benchStart();
		});
		at(120, "static-report", mc -> {
			benchReport(mc, "static");
			grab(mc, "bench-static");
		});
		// benchStart discards the static frames. flySouth at one block per tick then runs 60
		// seconds until fly-report, roughly 1200 blocks.
		at(121, "fly", mc -> {
			benchStart();
			control = BccSmokeTest::flySouth; // ~20 blocks/s
		});
		at(151, "fly-shot", mc -> grab(mc, "bench-mid-flight"));
		at(181, "fly-report", mc -> {
			benchReport(mc, "fly");
			// Switching back to holdView stops the movement before the after-fly report and shot.
			control = BccSmokeTest::holdView;
			report(mc, "after-fly");
			grab(mc, "bench-after-fly");
		});
		at(184, "stop", mc -> {
			DhDebug.reset();
			mc.stop();
		});
	}

	/**
	 * Standing still, flying south, then standing still again, with a DH census logged every second.
	 */
	private static void dhCubicQuality() {
		at(3, "setup", mc -> {
			setupPlayer(mc);
			DhDebug.reset();
			control = BccSmokeTest::holdView;
		});
		at(5, "start", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 300, 0.5, 12));
		// Sets the player 100 blocks above the ground under the start, at pitch 12.
		at(25, "settle", mc -> aboveGround(mc, 100, 12));
		at(30, "still", mc -> {
			// census logs only on ticks divisible by 20, so calling it from control every tick
			// gives one line per second.
			control = m -> {
				holdView(m);
				census(m, "still");
			};
		});
		at(118, "still-state", mc -> report(mc, "still"));
		at(120, "still-shot", mc -> grab(mc, "quality-still"));
		at(122, "fly", mc -> {
			control = m -> {
				// Half a block per tick is 10 blocks per second, so the 30-second flight covers
				// about 300 blocks.
				flySouth(m, 0.5); // 10 blocks/s
				census(m, "fly");
			};
		});
		at(152, "fly-shot", mc -> grab(mc, "quality-fly"));
		at(182, "after", mc -> {
			control = m -> {
				holdView(m);
				census(m, "after");
			};
		});
		// The shots two seconds and about 60 seconds after stopping show how the view fills in
		// once movement ends.
		at(184, "after-shot", mc -> grab(mc, "quality-after-2s"));
		at(240, "after-state", mc -> report(mc, "after"));
		at(242, "settled-shot", mc -> grab(mc, "quality-after-60s"));
		at(244, "stop", mc -> {
			DhDebug.reset();
			mc.stop();
		});
	}

	// --- A fixed flight path: waypoints of {second, x, y, z}, flown by interpolating between
	// them. ---

	private static final int[][] USER_PATH = {
		{0, 24, 72, 24},
		{5, 40, 88, 24},
		{10, 56, 120, 24},
		{15, 40, 120, 24},
		{20, 24, 120, 8},
		{25, -72, 120, -24},
		{30, -88, 152, -40},
		{35, -136, 152, -88},
		{40, -104, 152, -120},
		{45, -56, 152, -136},
		{50, -24, 152, -184},
		{55, 24, 152, -216},
		{60, 40, 152, -248},
		{65, -8, 152, -232},
		{70, 56, 152, -312},
		{75, -40, 152, -344},
		{80, -56, 152, -360},
		{85, -72, 152, -392},
		{95, -104, 152, -392},
		{100, -168, 152, -392},
		{110, -168, 168, -392},
		{115, -168, 184, -392},
		{165, -168, 184, -392},
		{170, -152, 72, -376},
		{175, -88, 88, -376},
		{180, 8, 136, -424},
		{185, 88, 168, -488},
		{190, 104, 168, -504},
		{230, 104, 168, -504}
	};

	/**
	 * Value of ticks when the path began; followPath measures path time from it.
	 */
	private static int pathStartTick;
	/**
	 * Last yaw from a leg with horizontal movement. It is kept across legs that only climb or hold
	 * still, so the view does not snap.
	 */
	private static float pathYaw;

	private static void dhCubicUserPath() {
		at(1, "setup", mc -> {
			setupPlayer(mc);
			DhDebug.reset(); // DH debug views off
			// setup fires at tick 20, so path second 0 is scenario second 1, and the shot at
			// scenario second 10 sees path second 9.
			pathStartTick = ticks;
			control = mc2 -> {
				followPath(mc2);
				census(mc2, "path");
			};
		});
		// Shots every 10 seconds from 10 to 230, 23 screenshots in all. s copies the loop variable
		// because the lambda needs an effectively final value.
		for (int seconds = 10; seconds <= 230; seconds += 10) {
			int s = seconds;
			at(seconds, "shot", mc -> grab(mc, "userpath-" + s));
		}
		// By now the path has held its last waypoint since path second 230, scenario second 231.
		at(232, "state", mc -> report(mc, "userpath"));
		at(234, "stop", mc -> {
			DhDebug.reset();
			mc.stop();
		});
	}

	/**
	 * Moves the player along {@link #USER_PATH} by the time since the path started, facing the
	 * direction of travel.
	 */
	private static void followPath(net.minecraft.client.Minecraft mc) {
		// Path time in seconds; 150 ticks after pathStartTick it is 7.5.
		double seconds = (ticks - pathStartTick) / 20.0;
		int index = 1;
		// Advances to the first waypoint later than now, stopping at the last entry so that to
		// always exists. For 7.5: index 1 has time 5, which is not later, so index becomes 2 (time
		// 10), and the leg runs from second 5 to second 10.
		while (index < USER_PATH.length - 1 && USER_PATH[index][0] <= seconds) {
			index++;
		}
		int[] from = USER_PATH[index - 1];
		int[] to = USER_PATH[index];
		// How far along the current leg, clamped to the leg.
		double part = Math.max(0, Math.min(1, (seconds - from[0]) / (to[0] - from[0])));
		// Halfway from {40, 88, 24} to {56, 120, 24} gives x 48.5, y 104, z 24.5. The 0.5 centres
		// x and z on the block, while y stays on block heights.
		double x = from[1] + (to[1] - from[1]) * part + 0.5;
		double y = from[2] + (to[2] - from[2]) * part;
		double z = from[3] + (to[3] - from[3]) * part + 0.5;
		if (to[1] != from[1] || to[3] != from[3]) {
			// Yaw is atan2(-dx, dz) in degrees, so pure +z travel gives 0. Moving +16 in x and 0
			// in z gives atan2(-16, 0), which is -90.
			pathYaw = (float) Math.toDegrees(Math.atan2(-(to[1] - from[1]), to[3] - from[3]));
		}
		float yaw = pathYaw;
		// Pitch is fixed at 12 for the whole path and is independent of heldPitch.
		float pitch = 12;
		// Client and server get the same view, so the camera turns with the server-side move.
		if (mc.player != null) {
			// Setting the previous-tick rotations as well leaves frame interpolation nothing to
			// blend.
			mc.player.setYRot(yaw);
			mc.player.setXRot(pitch);
			mc.player.yRotO = yaw;
			mc.player.xRotO = pitch;
		}
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		// Each tick queues one server teleport to the interpolated point with the same yaw and
		// pitch. Flying is set again on every move.
		server.execute(() -> {
			for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
				sp.teleportTo(sp.serverLevel(), x, y, z, yaw, pitch);
				sp.getAbilities().flying = true;
			}
		});
	}

	/** One line per second: the player's height and DH's census. */
	private static void census(net.minecraft.client.Minecraft mc, String phase) {
		// Fires once per 20 ticks, and t is whole seconds since the level appeared. The 800 is
		// passed unchanged to the probe's census method.
		if (ticks % 20 != 0) return;
		LOG.info("[smoke] census t={}s {} y={} {}", ticks / 20, phase, mc.player.getBlockY(), DhDebug.census(800));
	}

	/** Flies straight south at 1 block/tick (20/s). */
	private static void flySouth(net.minecraft.client.Minecraft mc) {
		// One block per tick at 20 ticks per second is 20 blocks per second.
		flySouth(mc, 1.0);
	}

	/** Flies straight south at a fixed speed, and holds the view. */
	private static void flySouth(net.minecraft.client.Minecraft mc, double blocksPerTick) {
		holdView(mc);
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
				sp.teleportTo(
					sp.serverLevel(),
					sp.getX(),
					sp.getY(),
					sp.getZ() + blocksPerTick,
					0.0f,
					heldPitch
				);
			}
		});
	}

	// --- Frame recorder behind dh-bench. ---

	private static final long[] FRAME_NANOS = new long[131072];
	/**
	 * Number of valid intervals at the front of FRAME_NANOS; benchStart resets it.
	 */
	private static int frameCount;
	/**
	 * Timestamp of the previous frame, updated even when not recording, so the first interval
	 * recorded after benchStart is a real frame gap. It is 0 only before the first frame ever.
	 */
	private static long lastFrameNanos;
	/**
	 * Set by benchStart and cleared by benchReport; onFrame stores intervals only while it is
	 * true.
	 */
	private static boolean recordingFrames;

	/** Runs every frame while the smoke harness is installed; records nothing unless a scenario asks. */
	private static void onFrame() {
		// Once the array is full, further frames are dropped rather than wrapping around.
		long now = System.nanoTime();
		if (recordingFrames && lastFrameNanos != 0 && frameCount < FRAME_NANOS.length) {
			FRAME_NANOS[frameCount++] = now - lastFrameNanos;
		}
		lastFrameNanos = now;
	}
	/**
	 * Old intervals are not erased, only hidden by resetting the count.
	 */
	private static void benchStart() {
		frameCount = 0;
		recordingFrames = true;
	}

	/**
	 * Stops recording and logs statistics over the recorded intervals, copied and sorted
	 * ascending. With no frames it logs that and returns before dividing by zero.
	 */
	private static void benchReport(net.minecraft.client.Minecraft mc, String tag) {
		recordingFrames = false;
		if (frameCount == 0) {
			LOG.info("[smoke] bench {}: no frames", tag);
			return;
		}
		long[] sorted = Arrays.copyOf(FRAME_NANOS, frameCount);
		Arrays.sort(sorted);
		long total = 0;
		int over50 = 0;
		for (long n : sorted) {
			total += n;
			// Counts frames slower than 50 ms, that is, 50,000,000 ns.
			if (n > 50_000_000) over50++;
		}
		double avgMs = total / 1e6 / frameCount;
		// The 99th percentile index, capped at the last entry: 1800 frames give index 1782, and 50
		// frames give 49.
		double p99Ms = sorted[Math.min(frameCount - 1, (int) (frameCount * 0.99))] / 1e6;
		double maxMs = sorted[frameCount - 1] / 1e6;
		// avgFps and low1%Fps are 1000 divided by the average and the p99 frame time in ms, so a
		// 20 ms p99 reads as 50. Locale.ROOT keeps a dot as the decimal mark.
		LOG.info(String.format(
			Locale.ROOT,
			"[smoke] bench %s: frames=%d avgFps=%.1f low1%%Fps=%.1f p99=%.1fms max=%.1fms over50ms=%d | %s",
			tag,
			frameCount,
			1000.0 / avgMs,
			1000.0 / p99Ms,
			p99Ms,
			maxMs,
			over50,
			serverState(mc)
		));
	}


	/**
	 * Teleports each server player to {@code height} blocks above the highest non-air block found
	 * within 256 blocks above or below it.
	 */
	private static void aboveGround(net.minecraft.client.Minecraft mc, int height, float pitch) {
		// Stored before the server task, like the other movers, so the client view uses the new
		// pitch at once.
		heldPitch = pitch;
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
				net.minecraft.server.level.ServerLevel level = sp.serverLevel();
				int x = sp.getBlockX();
				int z = sp.getBlockZ();
				int top = Integer.MIN_VALUE;
				net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
				// Scans down from 256 above to 256 below, 513 blocks, and stops at the first
				// non-air block, which is the topmost one in that range.
				for (int y = sp.getBlockY() + 256; y >= sp.getBlockY() - 256; y--) {
					if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
						top = y;
						break;
					}
				}
				// Integer.MIN_VALUE means no block was found, and the player is then left where it
				// is.
				if (top == Integer.MIN_VALUE) {
					LOG.info("[smoke] no loaded ground under {}", sp.blockPosition().toShortString());
					continue;
				}
				// Ground at 70 with height 60 puts the feet at 130, centred on the block, with yaw
				// 0.
				sp.teleportTo(level, x + 0.5, top + height, z + 0.5, 0.0f, pitch);
				sp.getAbilities().flying = true;
				sp.onUpdateAbilities();
				LOG.info("[smoke] server: ground at {}, player now at {}", top, sp.blockPosition().toShortString());
			}
		});
	}

	private static void portals() {
		// Without the portals mod, the run still stops at 3 seconds, so the client exits.
		if (!IP) {
			LOG.error("[smoke] the portals scenario needs Immersive Portals (-PbccRuntimeMods=immersiveportals)");
			at(3, "stop", net.minecraft.client.Minecraft::stop);

			return;
		}

		at(3, "setup", BccSmokeTest::setupPlayer);
		at(5, "surface", mc -> teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 200, 0.5, 0));
		// Spawns a 6 by 6 portal six blocks south of the player's spot, leading to the overworld
		// sky at 8.5, 2700, 8.5.
		at(20, "portal", mc -> PortalState.spawn(mc, 0.5, 203, 6.5, net.minecraft.world.level.Level.OVERWORLD, 8.5, 2700, 8.5));
		at(60, "portal-state", mc -> {
			report(mc, "portal");
			// cubesNear runs on the current client level around the sky destination and gives
			// present/total.
			LOG.info("[smoke] report portal: cubes around the sky destination {}", cubesNear(mc.level, 8, 2700, 8));
		});
		at(62, "portal-shot", mc -> grab(mc, "portal-sky"));

		at(65, "nether", mc -> teleport(mc, net.minecraft.world.level.Level.NETHER, 0.5, 140, 0.5, 0));
		// From the nether, a portal to the same overworld sky point. The report then checks
		// whether the client also holds an overworld level beside the nether one.
		at(80, "nether-portal", mc -> PortalState.spawn(mc, 0.5, 143, 6.5, net.minecraft.world.level.Level.OVERWORLD, 8.5, 2700, 8.5));
		at(120, "nether-state", mc -> {
			report(mc, "nether");
			// When the bridge is null, the overworld is reported as missing and the cube count as
			// n/a.
			net.minecraft.client.multiplayer.ClientLevel overworld = PortalCompat.bridge() == null
				? null
				: PortalCompat.bridge().clientLevel(net.minecraft.world.level.Level.OVERWORLD);
			LOG.info(
				"[smoke] report nether: overworld client level {}; cubes around the sky destination {}",
				overworld == null ? "missing" : "present",
				overworld == null ? "n/a" : cubesNear(overworld, 8, 2700, 8)
			);
		});
		at(122, "nether-shot", mc -> grab(mc, "portal-nether"));

		// Discards the portal entities in every level and returns to the overworld surface before
		// stopping.
		at(124, "cleanup", mc -> {
			PortalState.removeAll(mc);
			teleport(mc, net.minecraft.world.level.Level.OVERWORLD, 0.5, 200, 0.5, 45);
		});
		at(127, "stop", net.minecraft.client.Minecraft::stop);
	}

	private static void vertical() {
		// Opens the video settings, shrinks the vertical distance to 4, then restores the player's
		// own value.
		final int[] original = new int[1];
		// original is a one-element array so the setup lambda can store a value that the later
		// lambdas read.
		at(3, "setup", mc -> {
			setupPlayer(mc);
			mc.options.hideGui = false;
			// Stores the player's own setting before anything changes it.
			original[0] = VerticalDistanceOption.get();
		});
		at(5, "surface", mc -> teleport(mc, 0, 200, 0));
		at(35, "before", mc -> report(mc, "vertical-" + original[0]));
		at(36, "screen", mc -> {
			// With Sodium the option lives on its own video-settings screen.
			net.minecraft.client.gui.screens.Screen next;
			try {
				// Reflectively calls a static createScreen(Screen) with a null parent. Any lookup
				// or link failure falls through to the vanilla video settings screen.
				next = (net.minecraft.client.gui.screens.Screen)
					Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI").getMethod("createScreen", net.minecraft.client.gui.screens.Screen.class).invoke(null, (net.minecraft.client.gui.screens.Screen) null);
				LOG.info("[smoke] vertical: Sodium's video settings");
			} catch (ReflectiveOperationException | LinkageError e) {
				next = new net.minecraft.client.gui.screens.options.VideoSettingsScreen(null, mc, mc.options);
				LOG.info("[smoke] vertical: vanilla video settings ({})", e.toString());
			}
			mc.setScreen(next);
		});
		at(39, "screen-shot", mc -> grab(mc, "vertical-screen"));

		at(41, "shrink", mc -> {
			// Closes the settings screen before changing the option.
			mc.setScreen(null);
			VerticalDistanceOption.set(4);
		});
		// The report 20 seconds after shrinking shows the distance-4 state, and the one 30 seconds
		// after restoring shows the recovery.
		at(61, "small", mc -> report(mc, "vertical-4"));
		at(62, "grow", mc -> VerticalDistanceOption.set(original[0]));
		at(92, "restored", mc -> report(mc, "vertical-restored-" + original[0]));
		at(94, "stop", net.minecraft.client.Minecraft::stop);
	}

	private static void cubes() {
		// The shortest scenario: one surface report and one screenshot, then stop.
		at(3, "setup", BccSmokeTest::setupPlayer);
		at(5, "surface", mc -> teleport(mc, 0, 200, 0));
		at(40, "surface-state", mc -> report(mc, "surface"));
		at(42, "shot", mc -> grab(mc, "cubes-surface"));
		at(45, "stop", net.minecraft.client.Minecraft::stop);
	}

	private static void gen() {
		// bcc.smoke=gen plus:
		//   bcc.smoke.at=x,y,z       where to watch generation (default 0,200,0)
		//   bcc.smoke.seconds=N      how long to watch before the state report (default 90)
		String[] at = System.getProperty("bcc.smoke.at", "0,200,0").split(",");
		// Exactly three comma-separated integers are needed. Fewer throw an index error and
		// non-numbers a NumberFormatException, both out of register.
		int x = Integer.parseInt(at[0].trim());
		int y = Integer.parseInt(at[1].trim());
		int z = Integer.parseInt(at[2].trim());
		// Integer.getInteger falls back to 90 when the property is absent or not a number.
		int seconds = Integer.getInteger("bcc.smoke.seconds", 90);
		at(3, "setup", BccSmokeTest::setupPlayer);
		at(5, "go", mc -> {
			// Pitch 30 becomes heldPitch for the control below.
			teleport(mc, net.minecraft.world.level.Level.OVERWORLD, x + 0.5, y, z + 0.5, 30);
			// Keep the player at the spot: put it back whenever it drifts more than a block away.
			control = mc2 -> {
				holdView(mc2);
				net.minecraft.client.server.IntegratedServer server = mc2.getSingleplayerServer();
				if (server == null) return;
				server.execute(() -> {
					for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
						// distanceToSqr gives the squared distance, so 1.0 means one block.
						if (sp.distanceToSqr(x + 0.5, y, z + 0.5) > 1.0) {
							sp.teleportTo(sp.serverLevel(), x + 0.5, y, z + 0.5, 0f, heldPitch);
						}
					}
				});
			};
		});
		// Compare this world's biomes with vanilla's for the same seed.
		at(8, "biomes", BccSmokeTest::compareBiomes);
		// With the default 90: report at 95 s, shot at 96, lod-only from 97 to 102 with its shot
		// at 101, and stop at 104.
		at(5 + seconds, "state", mc -> {
			report(mc, "gen");
			compareStoredBiomes(mc);
		});
		at(6 + seconds, "shot", mc -> grab(mc, "gen"));
		// Without DH the lod-only steps are not scheduled, and the timeline goes from the shot
		// straight to the stop.
		if (DH) {
			// LOD only mode: the DH frame on its own.
			at(7 + seconds, "lod-only", mc -> DhDebug.lodOnly(true));
			at(11 + seconds, "lod-only-shot", mc -> grab(mc, "gen-lodonly"));
			at(12 + seconds, "lod-only-off", mc -> DhDebug.reset());
		}
		at(14 + seconds, "stop", net.minecraft.client.Minecraft::stop);
	}

	/** One vanilla biome source plus its climate sampler, rebuilt from the level's seed. */
	private record VanillaBiomes(net.minecraft.world.level.biome.BiomeSource source, net.minecraft.world.level.biome.Climate.Sampler sampler) {
		/**
		 * Builds a fresh overworld RandomState from the level's seed and the registered overworld
		 * noise settings, plus a multi-noise source from the overworld parameter preset. Neither
		 * depends on the level's own generator.
		 */
		static VanillaBiomes of(net.minecraft.server.level.ServerLevel level) {
			net.minecraft.core.RegistryAccess registries = level.registryAccess();
			net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings =
				registries.registryOrThrow(net.minecraft.core.registries.Registries.NOISE_SETTINGS).getOrThrow(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.OVERWORLD);
			net.minecraft.world.level.levelgen.RandomState state = net.minecraft.world.level.levelgen.RandomState.create(
				settings,
				registries.lookupOrThrow(net.minecraft.core.registries.Registries.NOISE),
				level.getSeed()
			);
			net.minecraft.world.level.biome.MultiNoiseBiomeSource source = net.minecraft.world.level.biome.MultiNoiseBiomeSource.createFromPreset(
				registries.registryOrThrow(net.minecraft.core.registries.Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getHolderOrThrow(net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists.OVERWORLD)
			);
			return new VanillaBiomes(source, state.sampler());
		}

		String at(int blockX, int blockY, int blockZ) {
			// Block coordinates shift right by 2 into the 4-block quart grid that biome lookups
			// use: block 100 is quart 25, and block -1 stays quart -1.
			return name(source.getNoiseBiome(blockX >> 2, blockY >> 2, blockZ >> 2, sampler));
		}
	}

	private static String name(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
		// Path of the biome's registry key without the namespace, or ? when the holder has no key.
		return biome.unwrapKey().map(key -> key.location().getPath()).orElse("?");
	}

	private static String shares(Map<String, Integer> counts, int total) {
		StringBuilder sb = new StringBuilder();
		// Up to eight entries, largest count first, each shown as a share of total: 410 of 8200
		// reads 5.0%.
		counts.entrySet()
			.stream()
			.sorted((a, b) -> b.getValue() - a.getValue())
			.limit(8)
			.forEach(e -> sb.append(String.format(Locale.ROOT, " %s %.1f%%", e.getKey(), 100.0 * e.getValue() / total)));
		return sb.toString();
	}

	/**
	 * On the server thread, samples this world's biome source and the rebuilt vanilla one at the
	 * same points. It logs the sample and mismatch counts, the first mismatch, and the commonest
	 * biomes of each.
	 */
	private static void compareBiomes(net.minecraft.client.Minecraft mc) {
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			net.minecraft.server.level.ServerLevel level = server.overworld();
			VanillaBiomes vanilla = VanillaBiomes.of(level);
			// This world's own biome source and climate sampler.
			net.minecraft.world.level.biome.BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
			// Pairs the level generator's biome source with the sampler from the level's own
			// random state.
			net.minecraft.world.level.biome.Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
			// Two radii: finely near the origin, coarsely far out.
			for (int[] grid : new int[][] {{1024, 32}, {16384, 256}}) {
				int radius = grid[0];
				int step = grid[1];
				Map<String, Integer> ours = new HashMap<>();
				Map<String, Integer> theirs = new HashMap<>();
				int total = 0;
				int differ = 0;
				String firstDifference = "";
				// Each column is sampled at two heights.
				for (int x = -radius; x <= radius; x += step) {
					for (int z = -radius; z <= radius; z += step) {
						for (int y : new int[] {64, 100}) {
							String a = name(source.getNoiseBiome(x >> 2, y >> 2, z >> 2, sampler));
							String b = vanilla.at(x, y, z);
							ours.merge(a, 1, Integer::sum);
							theirs.merge(b, 1, Integer::sum);
							total++;
							// differ++ == 0 is true only on the first mismatch, so only that one
							// is described while every mismatch is counted.
							if (!a.equals(b) && differ++ == 0) {
								firstDifference = " first at " + x + "," + y + "," + z + ": " + a + " vs vanilla " + b;
							}
						}
					}
				}
				LOG.info(
					"[smoke] biomes within {} blocks of the origin (step {}): {} samples, {} differ from vanilla's for seed {}{}",
					radius,
					step,
					total,
					differ,
					level.getSeed(),
					firstDifference
				);
				// The eight commonest biomes on each side.
				LOG.info("[smoke] biomes within {}: this world{}", radius, shares(ours, total));
				LOG.info("[smoke] biomes within {}: vanilla   {}", radius, shares(theirs, total));
			}
		});
	}

	/**
	 * Compares the biomes stored in the loaded columns around each player against vanilla's, for
	 * the sections that hold data.
	 */
	private static void compareStoredBiomes(net.minecraft.client.Minecraft mc) {
		// On the server thread, compares the biomes stored in loaded columns with what the rebuilt
		// vanilla source gives at the same points.
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			net.minecraft.server.level.ServerLevel level = server.overworld();
			VanillaBiomes vanilla = VanillaBiomes.of(level);
			int total = 0;
			int differ = 0;
			String firstDifference = "";
			// Areas shared by several players are sampled once per player.
			for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
				int centerX = sp.chunkPosition().x;
				int centerZ = sp.chunkPosition().z;
				for (int dx = -10; dx <= 10; dx++) {
					for (int dz = -10; dz <= 10; dz++) {
						// Covers 21 by 21 columns around each player's column. getChunkNow returns
						// only columns already loaded, so the rest are skipped rather than loaded.
						net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(centerX + dx, centerZ + dz);
						if (chunk == null) continue;
						// A null state skips the column through the check below.
						CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
						for (int y : new int[] {66, 100}) {
							// Only sections holding data are compared: y 66 is section 4 and y 100
							// is section 6.
							if (state == null || !state.hasData(state.indexOfSectionY(y >> 4))) continue;
							// A 4 by 4 grid of quarts across the column's 16 by 16 blocks, 16
							// samples per section.
							for (int qx = 0; qx < 4; qx++) {
								for (int qz = 0; qz < 4; qz++) {
									int x = chunk.getPos().getMinBlockX() + qx * 4;
									int z = chunk.getPos().getMinBlockZ() + qz * 4;
									String stored = name(chunk.getNoiseBiome(x >> 2, y >> 2, z >> 2));
									String expected = vanilla.at(x, y, z);
									total++;
									if (!stored.equals(expected) && differ++ == 0) {
										firstDifference = " first at " + x + "," + y + "," + z + ": " + stored + " vs vanilla " + expected;
									}
								}
							}
						}
					}
				}
			}
			LOG.info(
				"[smoke] stored biomes of the loaded cubes: {} samples, {} differ from vanilla's{}",
				total,
				differ,
				firstDifference
			);
		});
	}

	// --------------------------------------------------------------------------------------------
	// Reusable timeline primitives. A sequence runs its steps one after another: each starts, may
	// wait for a condition for at least a minimum and at most a cap, and then hands over to the
	// next.
	// --------------------------------------------------------------------------------------------

	/** One sequence step: its start action, optional condition, tick bounds and timed actions. */
	private record Seq(String name, Consumer<net.minecraft.client.Minecraft> start, @Nullable Predicate<net.minecraft.client.Minecraft> done, int minTicks, int maxTicks, List<Step> during) {
	}

	/**
	 * Steps run strictly in order. seqIndex is the current step, and seqTicks counts the ticks
	 * spent in it, 0 meaning its start action has not run yet.
	 */
	private static final List<Seq> SEQUENCE = new ArrayList<>();
	private static int seqIndex;
	private static int seqTicks;
	/**
	 * Per-tick action applied after the timeline and the sequence; null means none. Scenarios swap
	 * it to hold the view, fly or follow the path.
	 */
	@Nullable private static Consumer<net.minecraft.client.Minecraft> control;
	/**
	 * Counts control failures over the whole run; only the first five are logged.
	 */
	private static int controlErrors;

	// --- Primitive builders; runSequence drives them. ---

	/** Runs once, when the sequence reaches it. */
	static void step(String name, Consumer<net.minecraft.client.Minecraft> action) {
		// With minimum and maximum 0 and no condition, the step completes on the tick it starts,
		// and runSequence moves straight on.
		SEQUENCE.add(new Seq(name, action, null, 0, 0, List.of()));
	}

	/** Holds the sequence for exactly this long. */
	static void pause(double seconds) {
		// pause(1.5) gives 30 ticks. The step starts at seqTicks 0 and advances once seqTicks
		// reaches 30, on its 31st tick.
		int t = toTicks(seconds);
		SEQUENCE.add(new Seq("wait", mc -> {
		}, null, t, t, List.of()));
	}

	/**
	 * Completes once the condition holds, checked only after {@code minSeconds} and given up after
	 * {@code capSeconds}. {@code during} actions run at their ticks after the step starts.
	 */
	static void until(String name, Consumer<net.minecraft.client.Minecraft> start, Predicate<net.minecraft.client.Minecraft> done,
					  double minSeconds, double capSeconds, Step... during) {
		// A cap shorter than the minimum is raised to the minimum, so the step always waits at
		// least minSeconds.
		SEQUENCE.add(new Seq(name, start, done, toTicks(minSeconds), Math.max(toTicks(minSeconds), toTicks(capSeconds)), List.of(during)));
	}

	/**
	 * Builds an action for until's during list. It fires when the step's own tick count equals
	 * this value, so after(2, ...) fires 40 ticks after the step starts, and never if the step
	 * ends first.
	 */
	static Step after(double seconds, String name, Consumer<net.minecraft.client.Minecraft> action) {
		return new Step(toTicks(seconds), name, action);
	}

	/** Swaps the per-tick view enforcer - null gives the player their view back. */
	static void control(String name, @Nullable Consumer<net.minecraft.client.Minecraft> c) {
		// The swap happens only when the sequence reaches this step, not when it is built.
		step("control " + name, mc -> control = c);
	}

	private static int toTicks(double seconds) {
		// Rounds to the nearest tick: 0.03 s gives 1 tick and 0.02 s gives 0.
		return (int) Math.round(seconds * 20);
	}

	private static void runSequence(net.minecraft.client.Minecraft mc) {
		// Loops so that steps finishing on the same tick hand straight over to the next. The guard
		// caps this at 256 passes per tick.
		for (int guard = 0; seqIndex < SEQUENCE.size() && guard < 256; guard++) {
			Seq step = SEQUENCE.get(seqIndex);
			if (seqTicks == 0) {
				// pause steps are named wait and are not logged when they start.
				if (!step.name().equals("wait")) LOG.info("[smoke] t={}s step {}", ticks / 20, step.name());
				run(step.name(), step.start(), mc);
			}
			for (Step action : step.during()) {
				if (action.tick() == seqTicks) run(action.name(), action.action(), mc);
			}
			// A step is met once its minimum time has passed and, if it has a condition, the
			// condition holds. A throwing condition counts as not met.
			boolean met = seqTicks >= step.minTicks() && (step.done() == null || test(step, mc));
			// An unmet step waits one more tick until seqTicks reaches maxTicks, and then ends as
			// capped.
			if (!met && seqTicks < step.maxTicks()) {
				seqTicks++;
				return;
			}
			// Only steps with a condition log whether they were met or capped.
			if (step.done() != null) {
				LOG.info(
					"[smoke] t={}s step {} {} after {}s",
					ticks / 20,
					step.name(),
					met ? "met" : "capped",
					String.format(Locale.ROOT, "%.1f", seqTicks / 20.0)
				);
			}
			seqIndex++;
			seqTicks = 0;
		}
	}

	/**
	 * Exceptions and linkage errors from the condition are logged each time and read as false.
	 */
	private static boolean test(Seq step, net.minecraft.client.Minecraft mc) {
		try {
			return step.done().test(mc);
		} catch (Exception | LinkageError e) {
			LOG.error("[smoke] step {}: condition failed", step.name(), e);
			return false;
		}
	}

	/**
	 * Catches the same errors for start and during actions, so one failing action does not stop
	 * the sequence.
	 */
	private static void run(String name, Consumer<net.minecraft.client.Minecraft> action, net.minecraft.client.Minecraft mc) {
		try {
			action.accept(mc);
		} catch (Exception | LinkageError e) {
			LOG.error("[smoke] step {} failed", name, e);
		}
	}

	/**
	 * Runs at the end of every client tick. It dismisses known blocking screens, waits for a
	 * level, then advances the clock and runs the timeline, sequence, control and periodic logging
	 * in that order.
	 */
	private static void tick(net.minecraft.client.Minecraft mc) {
		mc.options.pauseOnLostFocus = false; // do not pause when the window loses focus
		// Buttons are found by translation key, so the display language does not matter.
		if (mc.screen instanceof net.minecraft.client.gui.screens.BackupConfirmScreen) {
			press(mc, "selectWorld.backupJoinSkipButton");
		} else if (mc.screen instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen) {
			press(mc, "gui.continue");
		} else if (mc.screen != null
			&& mc.screen.getClass().getName().endsWith("IPortalInitialScreen")) {
			press(mc, "iportal.initial_screen.i_know"); // IP's welcome screen
		} else if (mc.screen instanceof net.minecraft.client.gui.screens.DeathScreen) {
			press(mc, "deathScreen.respawn");
		}

		if (mc.level == null || mc.player == null) {
			ticks = -1;
			// Every 100 idle ticks, logs the screen, the overlay, and each button's label and key,
			// which shows the key press would need.
			if (++idleTicks % 100 == 0) {
				LOG.info(
					"[smoke] waiting for a level; screen={} overlay={}",
					mc.screen == null ? "none" : mc.screen.getClass().getName(),
					mc.getOverlay() == null ? "none" : mc.getOverlay().getClass().getName()
				);
				if (mc.screen != null) {
					for (net.minecraft.client.gui.components.events.GuiEventListener child : mc.screen.children()) {
						if (child instanceof net.minecraft.client.gui.components.Button button) {
							LOG.info(
								"[smoke]   button '{}' ({})",
								button.getMessage().getString(),
								button.getMessage().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents key ? key.getKey() : "literal"
							);
						}
					}
				}
			}
			return;
		}

		ticks++;
		// Runs the mixin audit at tick 160, 8 seconds in, only when -Dbcc.smoke.audit=true. Any
		// throwable is logged, not rethrown.
		if (ticks == 160 && Boolean.getBoolean("bcc.smoke.audit")) {
			try {
				org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().audit();
				LOG.info("[smoke] mixin audit passed");
			} catch (Throwable t) {
				LOG.error("[smoke] mixin audit failed", t);
			}
		}
		// Steps fire only on exact tick equality, so a tick the counter never reaches never fires
		// its steps.
		for (Step step : STEPS) {
			if (step.tick() == ticks) {
				LOG.info("[smoke] t={}s step {}", ticks / 20, step.name());
				try {
					step.action().accept(mc);
				} catch (Exception | LinkageError e) {
					LOG.error("[smoke] step {} failed", step.name(), e);
				}
			}
		}

		// The sequence runs after the timeline steps of the same tick, and control runs last, so a
		// control swapped by a step applies on that same tick.
		runSequence(mc);
		if (control != null) {
			try {
				control.accept(mc);
			} catch (Exception | LinkageError e) {
				// This runs every tick; one failure must not bury the log.
				if (controlErrors++ < 5) {
					LOG.error("[smoke] control failed", e);
				}
			}
		}

		// A status line every 200 ticks, 10 seconds, with dimension and open screen.
		if (ticks - lastReport >= 200) {
			lastReport = ticks;
			LOG.info(
				"[smoke] t={}s {} {} {} screen={} dimension={}",
				ticks / 20,
				clientState(mc),
				serverState(mc),
				CubicStats.summary(),
				mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(),
				mc.level.dimension().location()
			);
		}
	}

	/**
	 * Presses the first button whose text is a translatable component with exactly this key, and
	 * does nothing when none matches. Callers invoke it only with a screen open.
	 */
	private static void press(net.minecraft.client.Minecraft mc, String translationKey) {
		for (net.minecraft.client.gui.components.events.GuiEventListener child : mc.screen.children()) {
			if (child instanceof net.minecraft.client.gui.components.Button button
				&& button.getMessage().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents key
				&& key.getKey().equals(translationKey)) {
				LOG.info("[smoke] pressing '{}' on {}", button.getMessage().getString(), mc.screen.getClass().getSimpleName());
				button.onPress();

				return;
			}
		}
	}

	/**
	 * On the integrated server, switches every player to creative and flying on the server thread;
	 * otherwise it sends a gamemode command over the connection. It then hides the GUI and forces
	 * first person, so screenshots show only the world.
	 */
	static void setupPlayer(net.minecraft.client.Minecraft mc) {
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server != null) {
			server.execute(() -> {
				for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
					sp.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
					sp.getAbilities().flying = true;
					sp.onUpdateAbilities();
				}
			});
		} else if (mc.player.connection != null) {
			mc.player.connection.sendCommand("gamemode creative");
		}

		mc.options.hideGui = true;
		mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
	}

	private static void teleport(net.minecraft.client.Minecraft mc, double x, double y, double z) {
		// Overworld at pitch 45.
		teleport(mc, net.minecraft.world.level.Level.OVERWORLD, x, y, z, 45);
	}

	/**
	 * Pitch shared across the class. teleport, aboveGround and intoOpenAir set it; holdView,
	 * flySouth and the gen control read it.
	 */
	private static float heldPitch = 45;

	/** Fixes the client's view: yaw 0 and the held pitch. */
	private static void holdView(net.minecraft.client.Minecraft mc) {
		// Setting the previous-tick rotations as well leaves no interpolation between frames.
		if (mc.player != null) {
			mc.player.setYRot(0);
			mc.player.setXRot(heldPitch);
			mc.player.yRotO = 0;
			mc.player.xRotO = heldPitch;
		}
	}

	/**
	 * A null dimension keeps each player in its current level, and so does a key with no loaded
	 * level. Yaw is always 0. Without an integrated server it sends a tp command instead, with
	 * Locale.ROOT keeping the decimal mark a dot.
	 */
	private static void teleport(net.minecraft.client.Minecraft mc, @Nullable net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, double x, double y, double z, float pitch) {
		heldPitch = pitch;

		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		if (server != null) {
			server.execute(() -> {
				for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
					net.minecraft.server.level.ServerLevel target = dimension == null ? sp.serverLevel() : server.getLevel(dimension);
					sp.teleportTo(target == null ? sp.serverLevel() : target, x, y, z, 0f, pitch);
					sp.getAbilities().flying = true;
					sp.onUpdateAbilities();
					LOG.info("[smoke] server: {} is now at {} in {}", sp.getScoreboardName(), sp.blockPosition().toShortString(), sp.serverLevel().dimension().location());
				}
			});
		} else if (mc.player.connection != null) {
			mc.player.connection.sendCommand(String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f 0 %.0f", x, y, z, pitch));
		}

		LOG.info(
			"[smoke] teleport to {}, {}, {}{}",
			x,
			y,
			z,
			dimension == null ? "" : " in " + dimension.location()
		);
	}

	static void grab(net.minecraft.client.Minecraft mc, String name) {
		// Writes name.png through the vanilla screenshot code into the game directory; the log
		// line comes from the completion callback.
		net.minecraft.client.Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(), component -> LOG.info("[smoke] screenshot {}", name));
	}

	/**
	 * One line with position, fps, client state, server tick time and the CubicStats summary, plus
	 * a DH line when that mod is loaded.
	 */
	static void report(net.minecraft.client.Minecraft mc, String tag) {
		LOG.info(
			"[smoke] report {}: player at {} fps={} | {} | {} | {}",
			tag,
			mc.player.blockPosition().toShortString(),
			mc.getFps(),
			clientState(mc),
			serverState(mc),
			CubicStats.summary()
		);
		if (DH) {
			LOG.info("[smoke] report {}: DH {}", tag, DhState.describe());
		}
	}

	/**
	 * Empty without an integrated server. Otherwise the average tick time in ms: 25,000,000 ns
	 * reads mspt=25.0.
	 */
	private static String serverState(net.minecraft.client.Minecraft mc) {
		net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
		return server == null
			? ""
			: String.format(Locale.ROOT, "mspt=%.1f", server.getAverageTickTimeNanos() / 1_000_000.0);
	}

	/** Cubes with data within four cubes of a block position, as present/total. */
	private static String cubesNear(net.minecraft.client.multiplayer.ClientLevel level, int x, int y, int z) {
		// Section coordinates: block 2700 is section 168, and block 8 is section 0.
		int cx = x >> 4;
		int cy = y >> 4;
		int cz = z >> 4;
		int present = 0;
		int total = 0;
		// 9 by 9 columns with 9 sections each, at most 729, minus sections outside the level's
		// height. An unloaded column counts in total but never as present.
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunk(cx + dx, cz + dz, false);
				CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
				for (int dy = -4; dy <= 4; dy++) {
					int sectionY = cy + dy;
					if (sectionY < level.getMinSection() || sectionY >= level.getMaxSection()) {
						continue;
					}
					total++;
					if (state != null && state.hasData(state.indexOfSectionY(sectionY))) {
						present++;
					}
				}
			}
		}

		return present + "/" + total;
	}

	private static String clientState(net.minecraft.client.Minecraft mc) {
		// Counts loaded columns across the (2r+1)-wide square of the effective render distance,
		// for example 25 by 25 when r is 12, and sums their materialized cubes.
		int radius = mc.options.getEffectiveRenderDistance();
		net.minecraft.world.level.ChunkPos center = mc.player.chunkPosition();
		int columns = 0;
		int cubes = 0;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				net.minecraft.world.level.chunk.LevelChunk chunk = mc.level.getChunkSource().getChunk(center.x + dx, center.z + dz, false);
				if (chunk != null) {
					columns++;
					CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
					if (state != null) {
						cubes += state.materializedCount();
					}
				}
			}
		}
		// Sections without data within four cubes of the player.
		int missingNear = 0;
		// Section of the player's feet; missingNear checks four sections above and below it.
		int cy = mc.player.blockPosition().getY() >> 4;
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				net.minecraft.world.level.chunk.LevelChunk chunk = mc.level.getChunkSource().getChunk(center.x + dx, center.z + dz, false);
				CubicColumnState state = chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
				for (int dy = -4; dy <= 4; dy++) {
					int y = cy + dy;
					if (y < mc.level.getMinSection() || y >= mc.level.getMaxSection()) {
						continue;
					}
					// An unloaded column, or one without cubic state, counts every in-range
					// section as missing.
					if (state == null || !state.hasData(state.indexOfSectionY(y))) {
						missingNear++;
					}
				}
			}
		}

		return "columns=" + columns + " cubes=" + cubes + " missingWithin4=" + missingNear;
	}

	/** Spawns and removes Immersive Portals' portal entities on the integrated server. */
	private static final class PortalState {
		/**
		 * Discards every portal entity in every server level on the server thread and logs how
		 * many were removed.
		 */
		static void removeAll(net.minecraft.client.Minecraft mc) {
			net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
			if (server == null) return;
			server.execute(() -> {
				int removed = 0;
				for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
					for (qouteall.imm_ptl.core.portal.Portal portal : level.getEntities(qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE, p -> true)) {
						portal.discard();
						removed++;
					}
				}
				LOG.info("[smoke] removed {} portals", removed);
			});
		}

		/**
		 * Creates one portal per player in that player's level. A null entity returns from the
		 * whole task, so the remaining players get none.
		 */
		static void spawn(net.minecraft.client.Minecraft mc, double x, double y, double z, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to, double destX, double destY, double destZ) {
			net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
			if (server == null) {
				LOG.error("[smoke] portals are only spawned on an integrated server");

				return;
			}

			server.execute(() -> {
				for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
					qouteall.imm_ptl.core.portal.Portal portal = qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE.create(sp.serverLevel());
					if (portal == null) {
						LOG.error("[smoke] could not create a portal entity");

						return;
					}

					portal.setOriginPos(new net.minecraft.world.phys.Vec3(x, y, z));
					portal.setDestinationDimension(to);
					portal.setDestination(new net.minecraft.world.phys.Vec3(destX, destY, destZ));
					// Axes (-1, 0, 0) and (0, 1, 0) with width and height 6 make a vertical 6 by 6
					// portal.
					portal.setOrientationAndSize(new net.minecraft.world.phys.Vec3(-1, 0, 0), new net.minecraft.world.phys.Vec3(0, 1, 0), 6, 6);
					qouteall.imm_ptl.core.McHelper.spawnServerEntity(portal);
					LOG.info("[smoke] portal at {}, {}, {} in {} to {}, {}, {} in {}", x, y, z, sp.serverLevel().dimension().location(), destX, destY, destZ, to.location());
				}
			});
		}
	}

	/** DH's debug switches, and the optional CubicDebugProbe reached by reflection. */
	private static final class DhDebug {
		static void lodOnly(boolean on) {
			// Writes DH's lod-only debug setting through its public config API.
			com.seibel.distanthorizons.api.DhApi.Delayed.configs.debugging().lodOnlyMode().setValue(on);
			LOG.info("[smoke] DH lod only mode {}", on);
		}

		/** DH's detail-level colouring. */
		static void detail(boolean on) {
			com.seibel.distanthorizons.api.DhApi.Delayed.configs.debugging().debugRendering().setValue(on
				? com.seibel.distanthorizons.api.enums.rendering.EDhApiDebugRendering.SHOW_DETAIL
				: com.seibel.distanthorizons.api.enums.rendering.EDhApiDebugRendering.OFF);
			LOG.info("[smoke] DH detail colours {}", on);
		}

		/**
		 * Does nothing when DH is not loaded, so scenarios can call it without checking.
		 */
		static void reset() {
			if (DH) {
				lodOnly(false);
				detail(false);
			}
		}

		/** One-line census from CubicDebugProbe, when it is present. */
		static String census(int nearBlocks) {
			// Reflective, so it returns an error string instead of throwing when the probe class
			// or method is missing.
			try {
				Class<?> probe = Class.forName("com.seibel.distanthorizons.core.level.CubicDebugProbe");
				return String.valueOf(probe.getMethod("census", int.class).invoke(null, nearBlocks));
			} catch (ReflectiveOperationException | LinkageError e) {
				return "census unavailable: " + e;
			}
		}

		static void probe(int x, int y, int z) {
			try {
				// Same reflective lookup as census, but it logs the result itself, or a probe
				// unavailable line on failure.
				Class<?> probe = Class.forName("com.seibel.distanthorizons.core.level.CubicDebugProbe");
				Object text = probe.getMethod("describe", int.class, int.class, int.class).invoke(null, x, y, z);

				LOG.info("[smoke] probe {},{},{}: {}", x, y, z, text);
			} catch (ReflectiveOperationException | LinkageError e) {
				LOG.info("[smoke] probe unavailable: {}", e.toString());
			}
		}
	}

	/** DH's own state in one line: its world, levels, threads, update queue and debug strings. */
	private static final class DhState {
		/**
		 * Only reads DH state. Multi-line debug text is joined with " / " and its newlines turned
		 * into spaces, so the result stays one log line.
		 */
		static String describe() {
			com.seibel.distanthorizons.core.world.AbstractDhWorld world = com.seibel.distanthorizons.core.api.internal.SharedApi.getAbstractDhWorld();
			if (world == null) {
				return "no DH world";
			}

			com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper current =
				com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftClientWrapper.INSTANCE.getWrappedClientLevel();

			StringBuilder sb = new StringBuilder();
			sb.append("levels=").append(world.getLoadedLevelCount());
			sb.append(" worldGenCanRun=").append(com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil.worldGenThreadsCanRun());
			sb.append(" serverHealthy=").append(com.seibel.distanthorizons.core.dependencyInjection.SingletonInjector.INSTANCE
				.get(com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IMinecraftSharedWrapper.class).isServerThreadHealthy());
			sb.append(String.format(Locale.ROOT, " cameraSpeed=%.1f", com.seibel.distanthorizons.core.api.internal.ClientApi.INSTANCE.getAvgCameraSpeed()));
			sb.append(" updates=").append(com.seibel.distanthorizons.core.api.internal.chunkUpdating.WorldChunkUpdateManager.INSTANCE.getTotalQueuedCount());
			sb.append(" ").append(String.join(" / ",
				com.seibel.distanthorizons.core.api.internal.chunkUpdating.WorldChunkUpdateManager.INSTANCE.getDebugMenuString()).replace('\n', ' '));
			// The current client level as its identifier and Y range, or none when there is no
			// wrapped level.
			sb.append(" current=").append(current == null ? "none" : current.getDhIdentifier() + " Y" + current.getMinHeight() + ".." + current.getMaxHeight());
			// Each loaded level's debug menu lines.
			for (com.seibel.distanthorizons.core.level.IDhLevel level : world.getAllLoadedLevels()) {
				sb.append(" [").append(level.getLevelWrapper().getDhIdentifier());
				java.util.List<String> lines = new java.util.ArrayList<>();
				level.addDebugMenuStringsToList(lines);
				sb.append(": ").append(String.join(" / ", lines).replace('\n', ' ')).append(']');
			}
			return sb.toString();
		}

	}
}
