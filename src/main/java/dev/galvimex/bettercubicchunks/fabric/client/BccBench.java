/*
 * Runs a scripted frame-time benchmark on the client tick and world-render callbacks registered in
 * register. A state machine advances once per client tick, from SETUP through GOTO, then SETTLE
 * and RUN for each phase, then DONE. SETTLE waits for loaded columns, the cubic server queue and
 * terrain meshing to go quiet. RUN then pins or moves the player while each render END event
 * stores one frame interval. Daemon threads read the shared volatile phase, recording and
 * lastFrame fields to sample GPU counters, report stalls and optionally profile the render thread.
 * Each finished phase turns its samples into one result line.
 */
package dev.galvimex.bettercubicchunks.fabric.client;

import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.chunk.LoadedCubes;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame-time benchmark. Opens (or creates) a world with a fixed preset and seed,
 * stands the player at a chosen site, runs the configured phases (static, spin, fly,
 * climb, ab) and writes frame-time percentiles, per-thread CPU, allocation rates,
 * GC time and cubic-pipeline counters to bench-results.txt in the game directory.
 * Exits the game when done.
 *
 * <p>{@code bcc.bench.ab} names the option toggled every {@code AB_TICKS} during the
 * {@code ab} phase (default {@code dhCaveCulling}); {@code bcc.bench.renderPriority}
 * sets the render thread's Java priority when positive (default {@code 0}).
 */
public final class BccBench {
    private static final Logger LOG = LoggerFactory.getLogger("BCC-Bench");
    /**
     * 2^20 = 1,048,576 slots of eight bytes each; frame stops storing intervals once a phase has
     * filled them.
     */
    private static final int MAX_FRAMES = 1 << 20;

    /**
     * Set once by register from system properties; tag stays null when no bench is registered,
     * which noSwap relies on.
     */
    private static String tag;
    private static String worldName;
    private static String preset;
    private static long seed;
    private static List<String> phases;
    private static int flyTicks;
    private static double flySpeed;

    /**
     * Set to -1 whenever the level or player is missing, then counted up once per tick that
     * reaches the state machine.
     */
    private static int ticks = -1;

    private enum State {SETUP, GOTO, SETTLE, RUN, DONE}

    private static State state = State.SETUP;
    /**
     * Reset to 0 by next and incremented before dispatch, so each state handler first runs with
     * stateTicks == 1.
     */
    private static int stateTicks;
    /**
     * Starts at -1 so the first nextPhase call selects phases.get(0).
     */
    private static int phaseIndex = -1;
    /**
     * Volatile because the watchdog and wall-profile threads read it to tag and reset their
     * per-phase data.
     */
    private static volatile String phase = "";
    private static int phaseLength;
    /**
     * Set when a fly phase finishes, so the settle that follows reports its own duration as a
     * fly-settle result.
     */
    private static boolean afterFly;
    /**
     * settleSignature holds the last loadSignature seen; settleStable counts consecutive 20-tick
     * checks where it repeated while the server and renderer were idle.
     */
    private static long settleSignature;
    private static int settleStable;

    /**
     * The position and view the player is pinned to every tick; fly advances holdX and holdY, and
     * spin advances holdYaw.
     */
    private static double holdX, holdY, holdZ;
    private static float holdYaw, holdPitch = 12;
    /**
     * Ticks in fly or climb where the next step could not be taken because its cubes were not
     * loaded yet.
     */
    private static int stallTicks;

    /**
     * Keyed by the 16-block x cell alone, so the z of the first lookup fixes a cell's height; this
     * matches flight, which keeps z at holdZ.
     */
    private static final Map<Integer, Integer> GROUND = new HashMap<>();

    /**
     * Cubic-pipeline counter values at the start of recording, subtracted when the phase finishes.
     */
    private static long sentAtStart;
    private static long generatedAtStart;

    private BccBench() {
    }

    /**
     * Reads every bench property up front, so a malformed number fails here rather than mid-run.
     * It then starts the sampler threads and hooks the tick and render events.
     */
    public static void register(String benchTag) {
        tag = benchTag;
        worldName = System.getProperty("bcc.bench.world", "BCC Bench");
        preset = System.getProperty("bcc.bench.preset", "bettercubicchunks:cubic");
        seed = Long.parseLong(System.getProperty("bcc.bench.seed", "20260930"));
        // Split on commas without trimming; nextPhase trims each entry when it becomes the current
        // phase.
        phases = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("bcc.bench.phases", "static,spin,fly,climb").split(",")));
        // Seconds to ticks at 20 ticks per second, rounded; the default 40 gives 800 ticks.
        flyTicks = (int) Math.round(Double.parseDouble(System.getProperty("bcc.bench.flySeconds", "40")) * 20);
        flySpeed = Double.parseDouble(System.getProperty("bcc.bench.flySpeed", "0.55"));
        abSetting = System.getProperty("bcc.bench.ab", "dhCaveCulling");
        LOG.info("[bench] tag={} world='{}' preset={} seed={} phases={} present={}",
                tag, worldName, preset, seed, phases, !NO_SWAP);
        Gpu.start();
        Watchdog.start();
        WallProfile.start();
        // World-render START and END bracket each frame. frameStart opens the primitive query, and
        // frame closes it and takes the frame interval.
        ClientTickEvents.END_CLIENT_TICK.register(BccBench::tick);
        WorldRenderEvents.START.register(ctx -> frameStart());
        WorldRenderEvents.END.register(ctx -> frame());
    }

    /** True while a bench is registered and bcc.bench.noswap is not "false". */
    public static boolean noSwap() {
        return tag != null && NO_SWAP;
    }

    /**
     * True unless the property is exactly "false", so leaving it unset also counts as true.
     */
    private static final boolean NO_SWAP = !"false".equals(System.getProperty("bcc.bench.noswap"));
    /**
     * One GL query object is reused for every frame. Active means a query is open in the current
     * frame, and pending means its result is read at the next frame start.
     */
    private static int primitiveQuery;
    private static boolean primitiveQueryActive;
    private static boolean primitiveQueryPending;
    private static long primitiveSum;
    private static int primitiveFrames;
    /**
     * Time reported through frameEndWait during recording; it is subtracted from total frame time
     * to give cpuMs.
     */
    private static long waitNanos;
    private static long renderCpuAtStart;
    /**
     * Accumulates across all phases and is never reset, so the warm-up cap bounds the whole run
     * rather than each phase.
     */
    private static int gpuWarmupTicks;
    /** Longest a phase waits for the GPU clock to come up before recording anyway. */
    private static final int GPU_WARMUP_CAP_TICKS = 1_800;
    /** Clock at or above which the GPU counts as out of its idle state. */
    private static final int GPU_FAST_CLOCK_MHZ = 1_000;

    /** A/B phase: the setting flips every AB_TICKS, and the first AB_SKIP_TICKS after
     * each flip are not recorded. */
    private static final int AB_TICKS = 200;
    private static final int AB_SKIP_TICKS = 40;
    /**
     * Each cycle is one window with the option on and one with it off, so the ab phase lasts 2 × 3
     * × 200 = 1200 ticks.
     */
    private static final int AB_CYCLES = 3;

    /** GPU counters from nvidia-smi; each phase's range is written to the result line. */
    private static final class Gpu {
        /**
         * Stays -1 until the first successful nvidia-smi read, which is what known() checks;
         * without a reading, settle skips the GPU wait.
         */
        static volatile int clockMhz = -1;
        /**
         * The min, max, peak-VRAM, utilisation and free-RAM fields cover one phase: startCounters
         * clears them through resetRange, and the sampler widens them.
         */
        static volatile int minMhz = Integer.MAX_VALUE;
        static volatile int maxMhz = -1;
        static volatile int vramMaxMb = -1;
        static volatile int vramTotalMb = -1;
        /**
         * Only the sampler thread writes these, so the non-atomic += and ++ have one writer;
         * range() averages them.
         */
        static volatile long utilSum;
        static volatile int utilSamples;
        static volatile long freeRamMinMb = Long.MAX_VALUE;

        static boolean known() {
            return clockMhz >= 0;
        }

        static void resetRange() {
            minMhz = Integer.MAX_VALUE;
            maxMhz = -1;
            vramMaxMb = -1;
            utilSum = 0;
            utilSamples = 0;
            freeRamMinMb = Long.MAX_VALUE;
        }

        static String range() {
            // maxMhz below zero means no sample has arrived since the last reset.
            if (maxMhz < 0) return "n/a";
            // Integer average, so samples of 90, 91 and 89 give 270 / 3 = 90%.
            return minMhz + "-" + maxMhz + "MHz util=" + (utilSamples == 0 ? 0 : utilSum / utilSamples)
                    + "% vram=" + vramMaxMb + "/" + vramTotalMb + "MB"
                    + " freeRam=" + freeRamMinMb + "MB";
        }

        static void start() {
            // Polls every 1.5 seconds; any exception, such as nvidia-smi missing, unparsable
            // output or an interrupt, ends the thread for the rest of the run.
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Process p = new ProcessBuilder("nvidia-smi",
                                "--query-gpu=clocks.gr,memory.used,memory.total,utilization.gpu",
                                "--format=csv,noheader,nounits")
                                .redirectErrorStream(true).start();
                        // The output is read to the end before waitFor, so the child process
                        // cannot block on a full pipe.
                        String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
                        p.waitFor();
                        // Only the first line is used, that is the first GPU listed, with fields
                        // in the order given to --query-gpu.
                        String[] fields = out.split("\\R")[0].split(",");
                        int mhz = Integer.parseInt(fields[0].trim());
                        clockMhz = mhz;
                        minMhz = Math.min(minMhz, mhz);
                        maxMhz = Math.max(maxMhz, mhz);
                        // With fewer than four fields only the clock is recorded.
                        if (fields.length >= 4) {
                            vramMaxMb = Math.max(vramMaxMb, Integer.parseInt(fields[1].trim()));
                            vramTotalMb = Integer.parseInt(fields[2].trim());
                            utilSum += Integer.parseInt(fields[3].trim());
                            utilSamples++;
                        }
                        java.lang.management.OperatingSystemMXBean os =
                                java.lang.management.ManagementFactory.getOperatingSystemMXBean();
                        if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
                            // Bytes shifted right by 20 give whole MiB.
                            freeRamMinMb = Math.min(freeRamMinMb, sunOs.getFreeMemorySize() >> 20);
                        }
                        Thread.sleep(1_500);
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "BCC-Bench-GPU");
            // Daemon, so the sampler does not keep the JVM alive after the game stops.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Wall-time profile of the render thread, sampled every 2ms from a second thread.
     * A sample includes waiting inside a frame, told apart by the thread states printed
     * with each profile. Off unless -Dbcc.bench.wall=true.
     */
    private static final class WallProfile {
        /**
         * Boolean.getBoolean is true only when the property equals "true", ignoring case.
         */
        private static final boolean ENABLED = Boolean.getBoolean("bcc.bench.wall");
        /**
         * INCLUSIVE is also the lock that guards all three maps, samples and profiled, shared by
         * the sampler and report.
         */
        private static final Map<String, Integer> INCLUSIVE = new HashMap<>();
        private static final Map<String, Integer> SELF = new HashMap<>();
        private static final Map<String, Integer> STATES = new HashMap<>();
        private static int samples;
        /**
         * The phase the current counts belong to; report ignores any other phase name.
         */
        private static String profiled = "";

        static void start() {
            if (!ENABLED) return;
            Thread t = new Thread(() -> {
                // Reused for every sample so that each frame name counts once per stack, and
                // recursion cannot push an inclusive share over 100%.
                Set<String> seen = new HashSet<>();
                while (true) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Thread render = Watchdog.renderThread;
                    // renderThread is filled in by tick on the client thread; sampling happens
                    // only while a phase is recording.
                    if (!recording || render == null) continue;
                    StackTraceElement[] frames = render.getStackTrace();
                    if (frames.length == 0) continue;
                    synchronized (INCLUSIVE) {
                        // A new phase wipes the previous counts, so the maps only ever describe
                        // the current phase.
                        if (!phase.equals(profiled)) {
                            profiled = phase;
                            INCLUSIVE.clear();
                            SELF.clear();
                            STATES.clear();
                            samples = 0;
                        }
                        samples++;
                        STATES.merge(render.getState().name(), 1, Integer::sum);
                        // Math.min repeats the last frame for short stacks, so a one-frame stack
                        // gives "x <- x <- x".
                        SELF.merge(name(frames[0]) + " <- " + name(frames[Math.min(1, frames.length - 1)])
                                + " <- " + name(frames[Math.min(2, frames.length - 1)]), 1, Integer::sum);
                        seen.clear();
                        for (StackTraceElement frame : frames) {
                            String name = name(frame);
                            if (seen.add(name)) INCLUSIVE.merge(name, 1, Integer::sum);
                        }
                    }
                }
            }, "BCC-Bench-Wall");
            t.setDaemon(true);
            t.start();
        }

        /** Frame name as the last two segments of the class name plus the method. */
        private static String name(StackTraceElement frame) {
            // For class a.b.c.D and method m: dot is 5, previous is 3, and the result is "c.D.m".
            // A class with at most one dot keeps its full name.
            String type = frame.getClassName();
            int dot = type.lastIndexOf('.');
            int previous = dot > 0 ? type.lastIndexOf('.', dot - 1) : -1;
            return (previous > 0 ? type.substring(previous + 1) : type) + "." + frame.getMethodName();
        }

        /**
         * Logs only when the counts belong to phaseName and hold samples. Each entry is a
         * percentage of all samples, so inclusive entries can sum well over 100%.
         */
        static void report(String phaseName) {
            if (!ENABLED) return;
            synchronized (INCLUSIVE) {
                if (samples == 0 || !phaseName.equals(profiled)) return;
                StringBuilder sb = new StringBuilder();
                sb.append("states ").append(STATES).append(" samples ").append(samples);
                sb.append("\n   --- self (leaf <- caller <- caller) ---");
                top(sb, SELF, 45);
                sb.append("\n   --- inclusive ---");
                top(sb, INCLUSIVE, 110);
                LOG.info("[bench] WALL {} render thread: {}", phaseName, sb);
            }
        }

        private static void top(StringBuilder sb, Map<String, Integer> counts, int limit) {
            // Sorts by count, highest first, and prints the top limit entries as percentages of
            // samples.
            counts.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(limit)
                    .forEach(e -> sb.append(String.format(Locale.ROOT, "%n   %6.2f%%  %s",
                            100.0 * e.getValue() / samples, e.getKey())));
        }
    }

    /**
     * Logs the render thread's stack when a frame runs longer than FRAME_NANOS and the
     * server thread's stack when a tick runs longer than TICK_NANOS, at most
     * MAX_REPORTS per phase. The threads are polled every 25ms.
     */
    private static final class Watchdog {
        private static final long FRAME_NANOS = 150_000_000L;
        private static final long TICK_NANOS = 250_000_000L;
        private static final int MAX_REPORTS = 12;

        /**
         * Written by tick on every client tick, so it holds the thread that runs the tick and
         * render callbacks.
         */
        static volatile Thread renderThread;

        static void start() {
            Thread t = new Thread(() -> {
                // Thread-confined state. reportedFrame holds the lastFrame value already reported,
                // so one long frame yields one report even though it is polled many times.
                long reportedFrame = 0;
                // serverTick is the last tick count seen and serverTickAt is when it was first
                // seen; reportedTick keeps one report per stuck tick.
                int serverTick = -1;
                long serverTickAt = 0;
                int reportedTick = -1;
                int reports = 0;
                String reportsPhase = "";
                while (true) {
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!recording) continue;
                    // The report budget starts again at zero whenever the phase changes.
                    if (!phase.equals(reportsPhase)) {
                        reportsPhase = phase;
                        reports = 0;
                    }
                    if (reports >= MAX_REPORTS) continue;
                    long now = System.nanoTime();
                    long frame = lastFrame;
                    Thread render = renderThread;
                    // lastFrame is set at the end of each frame, so now - frame is how long the
                    // current frame has run; zero means no frame has ended yet.
                    if (render != null && frame != 0 && frame != reportedFrame
                            && now - frame > FRAME_NANOS) {
                        reportedFrame = frame;
                        reports++;
                        LOG.info("[bench] LONG FRAME in {} ({} ms so far):{}",
                                reportsPhase, (now - frame) / 1_000_000, stack(render));
                    }
                    IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
                    if (server == null) continue;
                    int tick = server.getTickCount();
                    // A tick counter unchanged for more than 250 ms means the current server tick
                    // is long. With 25 ms polling, the measured time can lag by up to one poll.
                    if (tick != serverTick) {
                        serverTick = tick;
                        serverTickAt = now;
                    } else if (tick != reportedTick && now - serverTickAt > TICK_NANOS) {
                        reportedTick = tick;
                        reports++;
                        LOG.info("[bench] LONG TICK in {} ({} ms so far):{}",
                                reportsPhase, (now - serverTickAt) / 1_000_000, stack(server.getRunningThread()));
                    }
                }
            }, "BCC-Bench-Watchdog");
            t.setDaemon(true);
            t.start();
        }

        private static String stack(Thread thread) {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] frames = thread.getStackTrace();
            // At most 30 frames from the top of the stack are printed.
            for (int i = 0; i < Math.min(frames.length, 30); i++) {
                sb.append("\n      at ").append(frames[i]);
            }
            return sb.toString();
        }
    }

    /**
     * Accumulates only while recording; startCounters clears the total at the start of each
     * measured span.
     */
    public static void frameEndWait(long nanos) {
        if (recording) waitNanos += nanos;
    }

    /** Reads the previous frame's primitive count and starts a new query while recording. */
    private static void frameStart() {
        // The result of the previous frame's query is read one frame later. GL_QUERY_RESULT waits
        // for the result if it is not ready yet.
        if (primitiveQueryPending) {
            primitiveQueryPending = false;
            // Masking with 0xFFFFFFFFL reads the int as unsigned, so counts above 2^31 stay
            // positive.
            primitiveSum += GL15.glGetQueryObjecti(primitiveQuery, GL15.GL_QUERY_RESULT) & 0xFFFFFFFFL;
            primitiveFrames++;
        }
        if (recording) {
            // GL never returns 0 as a query name, so 0 means the query object has not been created
            // yet.
            if (primitiveQuery == 0) primitiveQuery = GL15.glGenQueries();
            GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, primitiveQuery);
            primitiveQueryActive = true;
        }
    }

    /** Ends the primitive query and records the time since the previous frame. */
    private static void frame() {
        // The query is only ended if frameStart began one in this frame.
        if (primitiveQueryActive) {
            GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
            primitiveQueryActive = false;
            primitiveQueryPending = true;
        }
        long now = System.nanoTime();
        // The interval runs from the previous END event to this one, so it covers a whole frame.
        // The lastFrame != 0 check skips the very first frame, which has no predecessor.
        if (recording && frameCount < MAX_FRAMES && lastFrame != 0) {
            FRAMES[frameCount++] = now - lastFrame;
            // During an ab window the same interval also goes to the active bucket, up to its 2^19
            // slots.
            if (abBucket >= 0 && abCount[abBucket] < AB_FRAMES[abBucket].length) {
                AB_FRAMES[abBucket][abCount[abBucket]++] = now - lastFrame;
            }
        }
        // Updated even when not recording, so the first recorded interval of a phase measures from
        // a real previous frame.
        lastFrame = now;
    }

    private static final long[] FRAMES = new long[MAX_FRAMES];
    private static int frameCount;
    private static volatile long lastFrame;
    /**
     * Volatile because the watchdog and wall-profile threads poll it to decide whether to sample.
     */
    private static volatile boolean recording;

    /**
     * Replaced in register by bcc.bench.ab; only "dhCaveCulling" is handled by applyAb and readAb.
     */
    private static String abSetting = "dhCaveCulling";
    /**
     * Not reset between ab phases; each ab phase ends on a flip that leaves it true again.
     */
    private static boolean abState = true;
    /**
     * The option's value before the ab phase, restored by finishPhase; null when it could not be
     * read, in which case nothing is restored.
     */
    private static Boolean abOriginal;
    private static int abSwitchTick = -1;
    /**
     * -1 while no window is recording; otherwise 1 for frames with the option true and 0 for
     * frames with it false.
     */
    private static int abBucket = -1;
    /**
     * Two buckets of 2^19 = 524,288 frame slots each.
     */
    private static final long[][] AB_FRAMES = new long[2][1 << 19];
    private static final int[] abCount = new int[2];
    private static final long[] abCpu = new long[2]; // render-thread CPU nanos per bucket
    private static long abCpuMark;
    /**
     * Ensures the window-close callback is installed only once.
     */
    private static boolean closeGuarded;

    private static void applyAb(boolean state) {
        // Reflection, not an import: a missing option must not stop this build loading.
        try {
            // An unknown setting throws here and is caught below, so it only logs a warning and
            // the phase still runs.
            switch (abSetting) {
                case "dhCaveCulling" -> {
                    Class<?> c = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Graphics$Culling");
                    Object entry = c.getField("enableCaveCulling").get(null);
                    // The entry's set method is looked up with an Object parameter, and the
                    // boolean is boxed to fit it.
                    entry.getClass().getMethod("set", Object.class).invoke(entry, state);
                    LOG.info("[bench] ab {} = {}", abSetting, state);
                }
                default -> throw new IllegalArgumentException("Unknown A/B setting " + abSetting);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("[bench] ab {} could not be set to {}: {}", abSetting, state, e.toString());
        }
    }

    /** Current value of the A/B option, or null when it cannot be read. */
    private static Boolean readAb() {
        try {
            if (!abSetting.equals("dhCaveCulling")) return null;
            Class<?> c = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Graphics$Culling");
            Object entry = c.getField("enableCaveCulling").get(null);
            // Same entry as applyAb, read through its no-argument get method.
            return (Boolean) entry.getClass().getMethod("get").invoke(entry);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void resultAb(Minecraft mc) {
        // Bucket 1 holds frames with the option true and bucket 0 frames with it false; the result
        // name ends in =true or =false to match.
        for (int bucket = 0; bucket < 2; bucket++) {
            int n = abCount[bucket];
            String name = "ab-" + abSetting + "=" + (bucket == 1);
            if (n == 0) {
                result(mc, name, "no frames");
                continue;
            }
            long[] sorted = Arrays.copyOf(AB_FRAMES[bucket], n);
            Arrays.sort(sorted);
            long total = 0;
            for (long frame : sorted) total += frame;
            result(mc, name, String.format(Locale.ROOT,
                    "fps avg=%.1f p50=%.1f low1%%=%.1f frames=%d rtCpuMs=%.2f",
                    n / (total / 1e9), 1e9 / sorted[n / 2], 1e9 / sorted[Math.min(n - 1, (int) (n * 0.99))],
                    n, abCpu[bucket] / 1e6 / n));
        }
        // Cleared here so a later ab phase starts from empty buckets.
        abCount[0] = abCount[1] = 0;
        abCpu[0] = abCpu[1] = 0;
    }

    private static void tick(Minecraft mc) {
        // Set on every tick so the game keeps running when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        Watchdog.renderThread = Thread.currentThread();
        // Read on every tick, and the priority is changed only when it differs from the current
        // one.
        int renderPriority = Integer.getInteger("bcc.bench.renderPriority", 0);
        if (renderPriority > 0 && Thread.currentThread().getPriority() != renderPriority) {
            Thread.currentThread().setPriority(renderPriority);
            LOG.info("[bench] render thread priority {}", renderPriority);
        }
        if (!closeGuarded) {
            // Keep the window open until the bench is done.
            closeGuarded = true;
            // Cancels every close request until the state reaches DONE, after which the window
            // closes normally.
            GLFW.glfwSetWindowCloseCallback(mc.getWindow().getWindow(), window -> {
                if (state != State.DONE) {
                    GLFW.glfwSetWindowShouldClose(window, false);
                    LOG.warn("[bench] ignored a request to close the window");
                }
            });
        }
        // Without a level or player, the tick only works through screens until a world is open.
        if (mc.level == null || mc.player == null) {
            ticks = -1;
            openWorld(mc);
            return;
        }
        if (mc.screen instanceof DeathScreen) {
            // A death screen is dismissed by pressing its respawn button before the state machine
            // continues.
            press(mc, "deathScreen.respawn");
            return;
        }
        ticks++;
        stateTicks++;
        // Any RuntimeException or LinkageError in a handler moves the run to DONE, which stops the
        // client 40 ticks later.
        try {
            switch (state) {
                case SETUP -> setup(mc);
                case GOTO -> gotoStart(mc);
                case SETTLE -> settle(mc);
                case RUN -> run(mc);
                case DONE -> {
                    // Stops the client exactly 40 ticks after DONE is entered.
                    if (stateTicks == 40) mc.stop();
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[bench] failed in state {} phase {}", state, phase, e);
            next(State.DONE);
        }
    }

    private static void next(State to) {
        // Resetting stateTicks here is why gotoStart keys its teleport on stateTicks == 1.
        state = to;
        stateTicks = 0;
    }

    private static int idleTicks;

    /**
     * Dismisses known startup screens by pressing their buttons, then opens or creates the world
     * only once. If the title screen returns after that attempt, the load has failed and the run
     * stops.
     */
    private static void openWorld(Minecraft mc) {
        if (mc.screen instanceof BackupConfirmScreen) {
            press(mc, "selectWorld.backupJoinSkipButton");
        } else if (mc.screen instanceof AccessibilityOnboardingScreen) {
            press(mc, "gui.continue");
        } else if (mc.screen != null
                && mc.screen.getClass().getName().endsWith("IPortalInitialScreen")) {
            press(mc, "iportal.initial_screen.i_know");
        } else if (mc.screen instanceof TitleScreen && mc.getOverlay() == null && opening) {
            // Back at the title screen after the single attempt: the world did not load.
            if (state != State.DONE) {
                LOG.error("[bench] world '{}' did not load; stopping", worldName);
                next(State.DONE);
                mc.stop();
            }
        } else if (mc.screen instanceof TitleScreen && mc.getOverlay() == null && !opening) {
            opening = true;
            if (mc.getLevelSource().levelExists(worldName)) {
                LOG.info("[bench] opening world '{}'", worldName);
                // The failure callback only logs; the run then ends through the title-screen
                // branch above.
                mc.createWorldOpenFlows().openWorld(worldName, () -> LOG.error("[bench] could not open world '{}'", worldName));
            } else {
                LOG.info("[bench] creating world '{}' with preset {} and seed {}", worldName, preset, seed);
                GameRules rules = new GameRules();
                // A non-hardcore creative world on peaceful with commands allowed.
                LevelSettings settings = new LevelSettings(worldName, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
                ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET,
                        ResourceLocation.parse(preset));
                // Structures on and no bonus chest. The preset id is looked up in the world-preset
                // registry, and getHolderOrThrow throws when it is unknown.
                mc.createWorldOpenFlows().createFreshLevel(worldName, settings, new WorldOptions(seed, true, false),
                        raw -> raw.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(key).value().createWorldDimensions(),
                        mc.screen);
            }
        }
        // Logs the current screen and overlay every 200 ticks, about every 10 seconds, while
        // waiting.
        if (++idleTicks % 200 == 0) {
            LOG.info("[bench] waiting for a level; screen={} overlay={}",
                    mc.screen == null ? "none" : mc.screen.getClass().getName(),
                    mc.getOverlay() == null ? "none" : mc.getOverlay().getClass().getName());
        }
    }

    /**
     * Set on the first open attempt and never cleared.
     */
    private static boolean opening;

    private static void press(Minecraft mc, String translationKey) {
        // Presses the first button whose label is a translatable text with this key; does nothing
        // when no button matches.
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof Button button && button.getMessage().getContents() instanceof TranslatableContents key
                    && key.getKey().equals(translationKey)) {
                button.onPress();
                return;
            }
        }
    }

    private static void setup(Minecraft mc) {
        // Waits 40 ticks after the level appears before touching the player or the server.
        if (stateTicks < 40) return;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            LOG.error("[bench] needs singleplayer");
            next(State.DONE);
            return;
        }
        BccSmokeTest.setupPlayer(mc);
        // Queued to run on the server thread; output is suppressed so the commands do not print to
        // chat.
        server.execute(() -> {
            CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
            for (String command : List.of("gamerule doDaylightCycle true", "gamerule doWeatherCycle false",
                    "weather clear", "gamerule doMobSpawning false", "difficulty peaceful", "time set 3000",
                    "kill @e[type=!player]")) {
                server.getCommands().performPrefixedCommand(source, command);
            }
            String extra = System.getProperty("bcc.bench.command");
            // An optional extra command from bcc.bench.command runs after the fixed ones.
            if (extra != null) server.getCommands().performPrefixedCommand(source, extra);
        });
        LOG.info("[bench] renderer: {} | shaders: {} | render distance {} | window {}x{}",
                rendererName(), shaderState(), mc.options.getEffectiveRenderDistance(), mc.getWindow().getWidth(), mc.getWindow().getHeight());
        next(State.GOTO);
    }

    private static void gotoStart(Minecraft mc) {
        // Teleports on the first GOTO tick, then starts the first phase at stateTicks 21;
        // nextPhase leaves GOTO, so this runs only once.
        if (stateTicks != 1) {
            if (stateTicks > 20) nextPhase(mc);
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        ServerLevel level = server.overworld();
        int[] site = site(mc, level);
        holdX = site[0] + 0.5;
        holdZ = site[1] + 0.5;
        // A third start coordinate sets y directly; otherwise the player starts 40 blocks above
        // the cached ground height.
        holdY = site.length > 2 ? site[2] : (double) (ground(mc, site[0], site[1]) + 40);
        holdYaw = Float.parseFloat(System.getProperty("bcc.bench.yaw", "-90"));
        // Teleport on the server thread.
        double x = holdX;
        // Copied into locals so the server-thread lambda can capture them.
        double y = holdY;
        double z = holdZ;
        server.execute(() -> {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                // Teleports every player on the integrated server and turns flight on for each.
                sp.teleportTo(level, x, y, z, holdYaw, holdPitch);
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
            }
        });
        // The ground shown is y - 40, which only equals the surface when no fixed y was given.
        LOG.info("[bench] start at {}, {}, {} (ground {})", (int) x, (int) y, (int) z, (int) y - 40);
    }

    /** The benchmark site: bcc.bench.start if given, else the cell of a 31x31 grid
     * around spawn whose surrounding 5x5 is all land and whose height deviation is
     * closest to 28 blocks. */
    private static int[] site(Minecraft mc, ServerLevel level) {
        // Format is x,z or x,z,y; a non-integer part throws NumberFormatException, which ends the
        // run.
        String fixed = System.getProperty("bcc.bench.start");
        if (fixed != null) {
            String[] parts = fixed.split(",");
            int[] site = new int[parts.length];
            for (int i = 0; i < parts.length; i++) site[i] = Integer.parseInt(parts[i].trim());
            return site;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        int sea = level.getSeaLevel();
        // A 31 × 31 grid with 96-block spacing spans 2880 blocks, from 1440 blocks west of spawn
        // to 1440 east, and the same north to south. Heights come from the generator, so no chunks
        // are loaded.
        final int step = 96;
        final int cells = 31;
        int[][] heights = new int[cells][cells];
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                heights[i][j] = generator.getBaseHeight(
                        spawn.getX() + (i - cells / 2) * step,
                        spawn.getZ() + (j - cells / 2) * step,
                        Heightmap.Types.WORLD_SURFACE_WG, level, random);
            }
        }
        double best = Double.NEGATIVE_INFINITY;
        // Falls back to the grid centre, which is the spawn cell.
        int bestI = cells / 2;
        int bestJ = cells / 2;
        // Only centres 2 to 28 are scored, so the full 5 × 5 window always fits inside the grid.
        for (int i = 2; i < cells - 2; i++) {
            for (int j = 2; j < cells - 2; j++) {
                // Judge the whole 5x5, not the point.
                int land = 0;
                double sum = 0;
                double squares = 0;
                for (int di = -2; di <= 2; di++) {
                    for (int dj = -2; dj <= 2; dj++) {
                        int h = heights[i + di][j + dj];
                        // A cell counts as land when its height is more than one block above sea
                        // level.
                        land += h > sea + 1 ? 1 : 0;
                        sum += h;
                        squares += (double) h * h;
                    }
                }
                // Standard deviation from E[h²] − E[h]²; Math.max keeps rounding from making the
                // value negative. Twenty-five equal heights give 0.
                double deviation = Math.sqrt(Math.max(0, squares / 25 - (sum / 25) * (sum / 25)));
                // A window with any water scores negative infinity. Because the comparison below
                // is strict, it never replaces the spawn fallback. A land window with deviation 28
                // scores 0, the best possible.
                double score = land == 25 ? -Math.abs(deviation - 28) : Double.NEGATIVE_INFINITY;
                if (score > best) {
                    best = score;
                    bestI = i;
                    bestJ = j;
                }
            }
        }
        // Grid indices back to block coordinates: bestI = 17 gives spawn x + (17 − 15) × 96 =
        // spawn x + 192.
        int[] site = {spawn.getX() + (bestI - cells / 2) * step,
                spawn.getZ() + (bestJ - cells / 2) * step};
        // The number logged is best, the score, which is 0 for an exact 28-block deviation and
        // negative infinity when no land window existed.
        LOG.info("[bench] site {}, {} (height deviation {}; pass -Dbcc.bench.start={},{} to reuse it)",
                site[0], site[1], String.format(Locale.ROOT, "%.0f", best), site[0], site[1]);
        return site;
    }

    private static void nextPhase(Minecraft mc) {
        // Past the last phase the run moves to DONE, which later stops the client.
        if (++phaseIndex >= phases.size()) {
            LOG.info("[bench] done: {}", tag);
            next(State.DONE);
            return;
        }
        phase = phases.get(phaseIndex).trim();
        // Phase lengths in RUN ticks: static 10 s, spin 360 ticks of 3° (three turns), climb 800,
        // and fly as configured. An unknown name throws and ends the run.
        phaseLength = switch (phase) {
            case "static" -> 200;
            case "ab" -> 2 * AB_CYCLES * AB_TICKS;
            case "spin" -> 360;
            case "fly" -> flyTicks;
            case "climb" -> 800;
            default -> throw new IllegalArgumentException("Unknown bench phase " + phase);
        };
        if (phase.equals("ab")) {
            // Saves the option's value, then applies abState, so the first ab window runs with
            // that state.
            abOriginal = readAb();
            applyAb(abState);
            abSwitchTick = 0;
        }
        // Warm the ground cache along the flight path.
        if (phase.equals("fly")) {
            int z = (int) Math.floor(holdZ);
            // Walks from 16 blocks behind the start to the end of the path plus 96 blocks. With
            // 800 ticks at 0.55 blocks a tick, that is 440 + 96 blocks, which covers fly's
            // 64-block look-ahead.
            for (int x = (int) Math.floor(holdX) - 16; x <= holdX + flyTicks * flySpeed + 96; x += 16) {
                ground(mc, x, z);
            }
        }
        // Clears the stability count so the new phase must settle from scratch.
        settleStable = 0;
        settleSignature = Long.MIN_VALUE;
        next(State.SETTLE);
    }

    private static void settle(Minecraft mc) {
        hold(mc);
        // The player is pinned on every tick, but loading is judged only every 20th tick.
        if (stateTicks % 20 != 0) return;
        long signature = loadSignature(mc);
        int side = 2 * mc.options.getEffectiveRenderDistance() + 1;
        // Requires loaded columns covering at least three quarters of the render-distance square,
        // plus loaded cubes at the hold point. At distance 12 the square is 25 × 25 = 625, so at
        // least 468 columns.
        boolean arrived = signature >>> 32 >= side * side * 3 / 4 && canStandAt(mc, holdX, holdY, holdZ);
        boolean idle = arrived && serverIdle(mc) && renderComplete(mc);
        // The first check only records the signature. Four further matching, idle checks give 80
        // ticks with nothing changing.
        if (signature == settleSignature && idle) settleStable++;
        else {
            settleStable = 0;
            settleSignature = signature;
        }
        // After 4800 ticks, four minutes, recording starts even if loading never settled.
        boolean capped = stateTicks >= 4_800;
        if ((settleStable >= 4 && stateTicks >= 100) || capped) {
            // Wait for the GPU clock to come up, for at most GPU_WARMUP_CAP_TICKS in total.
            if (!capped && gpuWarmupTicks < GPU_WARMUP_CAP_TICKS && Gpu.known()
                    && Gpu.clockMhz < GPU_FAST_CLOCK_MHZ) {
                // Counts 20 ticks per check against the shared cap and tries again at the next
                // check.
                gpuWarmupTicks += 20;
                return;
            }
            double seconds = stateTicks / 20.0;
            LOG.info("[bench] settled before {} after {}s{} | {} | {}", phase,
                    String.format(Locale.ROOT, "%.0f", seconds), capped ? " (capped)" : "",
                    clientState(mc), rendererStats());
            if (afterFly) {
                afterFly = false;
                // Reports how long the world took to settle after the previous fly phase.
                result(mc, "fly-settle", String.format(Locale.ROOT, "seconds=%.0f%s", seconds, capped ? " capped" : ""));
            }
            // Baselines are taken and recording starts before the state becomes RUN, so the first
            // RUN tick already records.
            startRecording(mc);
            next(State.RUN);
        }
    }

    private static void run(Minecraft mc) {
        // t is 1 on the first RUN tick.
        int t = stateTicks;
        switch (phase) {
            case "static" -> hold(mc);
            case "spin" -> {
                holdYaw += 3;
                hold(mc);
            }
            case "fly" -> fly(mc, flySpeed, 0);
            // Climbs 0.8 blocks a tick for the first half, then descends at the same rate; 800
            // ticks give 320 blocks up and back when nothing stalls.
            case "climb" -> fly(mc, 0, t <= phaseLength / 2 ? 0.8 : -0.8);
            case "ab" -> {
                hold(mc);
                // t starts at 1 in RUN, so flips happen at t = 200, 400, …, 1200, and abSwitchTick
                // starts at 0. Bucket 1 then opens at t = 40 with abState at its starting true,
                // applied when the phase began. The flip at t = 1200 is on the phase's last tick and
                // leaves abState at true.
                if (t % AB_TICKS == 0) {
                    // Flips and applies the option, then stops bucketing until the skip window has
                    // passed.
                    abState = !abState;
                    applyAb(abState);
                    abSwitchTick = t;
                    abBucket = -1;
                } else if (t - abSwitchTick == AB_SKIP_TICKS) {
                    // Opens the bucket for the current state and marks the render thread's CPU
                    // time.
                    abBucket = abState ? 1 : 0;
                    abCpuMark = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
                } else if (abBucket >= 0 && t - abSwitchTick == AB_TICKS - 1) {
                    // Closes the bucket one tick before the next flip and adds the CPU time spent
                    // in this window.
                    abCpu[abBucket] += ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - abCpuMark;
                    abBucket = -1;
                }
            }
            default -> hold(mc);
        }
        // The spin phase only measures from tick 120 on.
        if (phase.equals("spin") && t == 120) {
            // Discards the frames of ticks 1 to 119, so spin is measured over the last 240 ticks,
            // which is 720°, or two turns.
            frameCount = 0;
            startCounters();
        }
        // Results are written before nextPhase, and afterFly is set between the two calls, so the
        // settle that follows fly reports its duration.
        if (t >= phaseLength) {
            finishPhase(mc);
            if (phase.equals("fly")) afterFly = true;
            nextPhase(mc);
        }
    }

    private static void hold(Minecraft mc) {
        LocalPlayer player = mc.player;
        // Flight and zero velocity keep physics from moving the player between ticks.
        player.getAbilities().flying = true;
        player.setDeltaMovement(Vec3.ZERO);
        // The position is set only when the cubes around it are loaded; otherwise the player stays
        // where it is while the view still turns.
        if (canStandAt(mc, holdX, holdY, holdZ)) {
            player.setPos(holdX, holdY, holdZ);
        }
        player.setYRot(holdYaw);
        player.setXRot(holdPitch);
    }

    private static void fly(Minecraft mc, double speed, double climb) {
        // climb applies only when speed is 0; with horizontal speed, y follows the terrain
        // instead.
        double x = holdX + speed;
        double y = holdY + climb;
        if (speed != 0) {
            // Follow the highest ground over the next 64 blocks.
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(holdZ);
            // Aims 40 blocks above the highest of three samples, taken 0, 32 and 64 blocks ahead.
            double target = 40 + Math.max(Math.max(ground(mc, bx, bz), ground(mc, bx + 32, bz)),
                    ground(mc, bx + 64, bz));
            // Clamps vertical change to one block a tick: holdY 100 with target 103 gives y = 101.
            y = holdY + Math.max(-1.0, Math.min(1.0, target - holdY)); // at most one block up or down per tick
        }
        // Only a step whose cubes are loaded is taken; otherwise the hold point stays put and the
        // lost tick is counted.
        if (canStandAt(mc, x, y, holdZ)) {
            holdX = x;
            holdY = y;
        } else {
            stallTicks++;
        }
        hold(mc);
    }

    private static boolean canStandAt(Minecraft mc, double x, double y, double z) {
        BlockPos feet = BlockPos.containing(x, y, z);
        // Requires the column to be present, and LoadedCubes.isFull to hold for the block below
        // the feet, the feet and two blocks above.
        return mc.level.hasChunkAt(feet.getX(), feet.getZ())
                && LoadedCubes.isFull(mc.level, feet)
                && LoadedCubes.isFull(mc.level, feet.below())
                && LoadedCubes.isFull(mc.level, feet.above(2));
    }

    /** Server-side surface height, cached per 16-block x cell and never below sea level. */
    private static int ground(Minecraft mc, int x, int z) {
        // The generator is sampled at the centre of the x cell: x = -5 is cell -1, sampled at x =
        // -8. The result is clamped to sea level so flight over water stays 40 blocks above the
        // surface.
        return GROUND.computeIfAbsent(x >> 4, cell -> {
            ServerLevel level = mc.getSingleplayerServer().overworld();
            int height = level.getChunkSource().getGenerator().getBaseHeight((cell << 4) + 8, z,
                    Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            return Math.max(height, level.getSeaLevel());
        });
    }

    private static void startRecording(Minecraft mc) {
        // Same time of day at the start of every phase.
        IntegratedServer server = mc.getSingleplayerServer();
        // Queued on the server thread; the time resets when the command runs there.
        if (server != null) {
            server.execute(() -> server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), "time set 3000"));
        }
        // All counters are reset before recording becomes true, so no frame is stored against old
        // baselines.
        stallTicks = 0;
        frameCount = 0;
        startCounters();
        recording = true;
    }

    private static void startCounters() {
        primitiveSum = 0;
        primitiveFrames = 0;
        waitNanos = 0;
        Gpu.resetRange();
        // Called from the tick callback, so getCurrentThreadCpuTime reads the render thread's CPU
        // time.
        renderCpuAtStart = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        cpuAtStart = threadCpu();
        long[] gc = gc();
        gcCountAtStart = gc[0];
        gcMillisAtStart = gc[1];
        wallAtStart = System.nanoTime();
        sentAtStart = CubicStats.CUBES_SENT.get();
        generatedAtStart = CubicStats.CUBES_GENERATED.get();
        dhDarkAtStart = dhDarkSkipped();
        allocatedAtStart = threadAllocated();
    }

    // CPU and allocation baselines per thread-name group.
    private static Map<String, Long> cpuAtStart = Map.of();
    /**
     * The start of the measured span, used to turn counter deltas into rates per second.
     */
    private static long wallAtStart;
    private static Map<String, Long> allocatedAtStart = new HashMap<>();
    private static long gcCountAtStart;
    private static long gcMillisAtStart;

    private static void finishPhase(Minecraft mc) {
        // Cleared first so the sampling threads and frame stop adding to the phase being reported.
        recording = false;
        if (phase.equals("ab")) {
            // The ab phase reports its two buckets instead of the shared frame array, after
            // restoring the option's saved value.
            if (abOriginal != null) applyAb(abOriginal);
            resultAb(mc);
            return;
        }
        int n = frameCount;
        if (n == 0) {
            result(mc, phase, "no frames");
            return;
        }
        // Only the n filled slots are copied and sorted; FRAMES itself keeps its order.
        long[] sorted = Arrays.copyOf(FRAMES, n);
        Arrays.sort(sorted);
        long total = 0;
        for (long f : sorted) total += f;
        double seconds = total / 1e9;
        double avgFps = n / seconds;
        // Percentiles index the ascending sort and convert to fps. With n = 2000, p50 uses
        // sorted[1000], low1% uses sorted[1980] and low0.1% uses sorted[1998].
        double p50 = 1e9 / sorted[n / 2];
        double low1 = 1e9 / sorted[Math.min(n - 1, (int) (n * 0.99))];
        double low01 = 1e9 / sorted[Math.min(n - 1, (int) (n * 0.999))];
        double worstMs = sorted[n - 1] / 1e6;
        int over50 = 0;
        for (long f : sorted) if (f > 50_000_000) over50++; // 50ms = 20fps instant
        // Wall time since startCounters, the span the allocation and CPU rates are divided by.
        double wall = (System.nanoTime() - wallAtStart) / 1e9;
        long[] gc = gc();
        IntegratedServer server = mc.getSingleplayerServer();
        StringBuilder sb = new StringBuilder();
        // rtCpuMs is the render thread's CPU time per frame.
        sb.append(String.format(Locale.ROOT,
                "fps avg=%.1f p50=%.1f low1%%=%.1f low0.1%%=%.1f worst=%.0fms >50ms=%d frames=%d",
                avgFps, p50, low1, low01, worstMs, over50, n));
        // Frame time minus time reported as waiting, per frame; clamped at 0 when waiting exceeds
        // the total.
        sb.append(String.format(Locale.ROOT, " cpuMs=%.2f", Math.max(0L, total - waitNanos) / 1e6 / n));
        sb.append(String.format(Locale.ROOT, " rtCpuMs=%.2f",
                (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - renderCpuAtStart) / 1e6 / n));
        if (primitiveFrames > 0) {
            // Average primitives per frame from the queries read since startCounters, in millions.
            sb.append(String.format(Locale.ROOT, " tris/frame=%.2fM", primitiveSum / (double) primitiveFrames / 1e6));
        }
        sb.append(" gpu=").append(Gpu.range());
        sb.append(String.format(Locale.ROOT, " | mspt=%.1f", server == null ? 0 : server.getAverageTickTimeNanos() / 1e6));
        // Stall counts appear only for the phases that move the player.
        if (phase.equals("fly") || phase.equals("climb")) sb.append(" stallTicks=").append(stallTicks);
        sb.append(" sent=").append(CubicStats.CUBES_SENT.get() - sentAtStart);
        sb.append(" generated=").append(CubicStats.CUBES_GENERATED.get() - generatedAtStart);
        long dhDark = dhDarkSkipped() - dhDarkAtStart;
        // Added only when DH reported skipped sections during the phase.
        if (dhDark > 0) sb.append(String.format(Locale.ROOT, " dhDarkSkipped/frame=%.0f", dhDark / (double) n));
        sb.append(String.format(Locale.ROOT, " | gc=%d/%dms",
                gc[0] - gcCountAtStart, gc[1] - gcMillisAtStart));
        sb.append(" | alloc ").append(allocationReport(wall));
        sb.append(" | cpu ").append(cpuReport(wall));
        sb.append(" | ").append(rendererStats());
        result(mc, phase, sb.toString());
        WallProfile.report(phase);
        BccSmokeTest.grab(mc, "bench-" + tag + "-" + phase);
    }

    /** DH debug lines for each loaded level; empty when DH is absent or fails. */
    private static String dhState() {
        try {
            AbstractDhWorld world = SharedApi.getAbstractDhWorld();
            if (world == null) return "";
            StringBuilder sb = new StringBuilder();
            for (IDhLevel level : world.getAllLoadedLevels()) {
                List<String> lines = new java.util.ArrayList<>();
                level.addDebugMenuStringsToList(lines);
                RenderBufferHandler handler = level.getRenderBufferHandler();
                if (handler != null) {
                    lines.add(handler.getVboRenderDebugMenuString());
                    String shadow = handler.getShadowPassRenderDebugMenuString();
                    if (shadow != null) lines.add(shadow);
                }
                sb.append(" [").append(level.getLevelWrapper().getDhIdentifier()).append(": ")
                        .append(String.join(" / ", lines).replace('\n', ' ')).append(']');
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static void result(Minecraft mc, String name, String text) {
        // Fields are tag, world, result name and text, separated by " | "; the file line adds a
        // local timestamp to the second.
        String line = String.format(Locale.ROOT, "%s | %s | %s | %s", tag, worldName, name, text);
        LOG.info("[bench] RESULT {}", line);
        String dh = dhState();
        if (!dh.isEmpty()) LOG.info("[bench] DH {} |{}", name, dh);
        try {
            Path file = mc.gameDirectory.toPath().resolve("bench-results.txt");
            // Created if missing and appended to, so repeated runs build up one file; a write
            // failure is only logged.
            Files.writeString(file, LocalDateTime.now().withNano(0) + " | " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.error("[bench] could not write the result file", e);
        }
    }

    private static long[] gc() {
        long count = 0;
        long millis = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Clamped at 0 because a collector reports -1 when a count or time is undefined.
            count += Math.max(0, bean.getCollectionCount());
            millis += Math.max(0, bean.getCollectionTime());
        }
        return new long[]{count, millis};
    }

    /** CPU time of all threads aggregated by thread name, digit runs replaced so pooled
     * threads (pool-2-thread-N) aggregate into one group. */
    private static Map<String, Long> threadCpu() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        Map<String, Long> byGroup = new HashMap<>();
        if (!bean.isThreadCpuTimeSupported()) return byGroup;
        long[] ids = bean.getAllThreadIds();
        ThreadInfo[] infos = bean.getThreadInfo(ids);
        for (int i = 0; i < ids.length; i++) {
            // Threads that ended between listing and lookup have no ThreadInfo and are skipped.
            if (infos[i] == null) continue;
            long cpu = bean.getThreadCpuTime(ids[i]);
            // getThreadCpuTime gives -1 for a thread that has ended, which cpu > 0 filters out.
            // "pool-2-thread-7" groups as "pool-#-thread-#".
            if (cpu > 0) byGroup.merge(infos[i].getThreadName().replaceAll("[0-9]+", "#"), cpu, Long::sum);
        }
        return byGroup;
    }

    /** Allocated bytes aggregated by thread name, grouped like threadCpu; threads with
     * nothing allocated are left out. */
    private static Map<String, Long> threadAllocated() {
        // Empty when the JVM's bean is not the com.sun.management variant or cannot measure
        // allocation.
        Map<String, Long> byGroup = new HashMap<>();
        if (!(ManagementFactory.getThreadMXBean() instanceof com.sun.management.ThreadMXBean bean)
                || !bean.isThreadAllocatedMemorySupported()) return byGroup;
        long[] ids = bean.getAllThreadIds();
        ThreadInfo[] infos = bean.getThreadInfo(ids);
        long[] bytes = bean.getThreadAllocatedBytes(ids);
        for (int i = 0; i < ids.length; i++) {
            if (infos[i] == null || bytes[i] <= 0) continue;
            byGroup.merge(infos[i].getThreadName().replaceAll("[0-9]+", "#"), bytes[i], Long::sum);
        }
        return byGroup;
    }

    private static String allocationReport(double wallSeconds) {
        Map<String, Long> now = threadAllocated();
        List<Map.Entry<String, Double>> used = new java.util.ArrayList<>();
        double total = 0;
        for (Map.Entry<String, Long> entry : now.entrySet()) {
            // MiB per second since the baseline: 500 MiB over 10 s is 50. A group with a new name
            // starts from 0, and a smaller total clamps to 0.
            double rate = Math.max(0, entry.getValue() - allocatedAtStart.getOrDefault(entry.getKey(), 0L))
                    / (double) (1 << 20) / wallSeconds;
            total += rate;
            // Every group adds to the total, but only groups at 5 MiB/s or more are listed, at
            // most five of them.
            if (rate >= 5) used.add(Map.entry(entry.getKey(), rate));
        }
        used.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "total=%.0fMB/s", total));
        for (int i = 0; i < Math.min(5, used.size()); i++) {
            sb.append(String.format(Locale.ROOT, " [%s]=%.0f", used.get(i).getKey(), used.get(i).getValue()));
        }
        return sb.toString();
    }

    private static String cpuReport(double wallSeconds) {
        Map<String, Long> now = threadCpu();
        List<Map.Entry<String, Double>> used = new java.util.ArrayList<>();
        double total = 0;
        for (Map.Entry<String, Long> entry : now.entrySet()) {
            // CPU seconds per wall second, that is cores in use: 3e9 ns over 2 s is 1.5.
            double cores = (entry.getValue() - cpuAtStart.getOrDefault(entry.getKey(), 0L)) / 1e9 / wallSeconds;
            total += cores;
            // Groups using at least 0.03 cores are listed, highest first, at most eight of them.
            if (cores >= 0.03) used.add(Map.entry(entry.getKey(), cores));
        }
        used.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "total=%.2f", total));
        for (int i = 0; i < Math.min(8, used.size()); i++) {
            sb.append(String.format(Locale.ROOT, " [%s]=%.2f", used.get(i).getKey(), used.get(i).getValue()));
        }
        return sb.toString();
    }

    /** Loaded columns in the high 32 bits and materialized cubes in the low 32 bits,
     * counted around the player out to render distance + 1. */
    private static long loadSignature(Minecraft mc) {
        // Counts the square out to render distance + 1: at distance 12 that is 27 × 27 = 729
        // column positions.
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        ChunkPos center = mc.player.chunkPosition();
        long columns = 0;
        long cubes = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = mc.level.getChunkSource()
                        .getChunk(center.x + dx, center.z + dz, false);
                if (chunk == null) continue;
                columns++;
                CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
                if (state != null) cubes += state.materializedCount();
            }
        }
        // Columns fill the high 32 bits and cubes the low 32, so a change in either changes the
        // signature settle compares.
        return (columns << 32) | cubes;
    }

    private static String clientState(Minecraft mc) {
        long signature = loadSignature(mc);
        // Unpacks the two halves of loadSignature for the log.
        return "columns=" + (signature >>> 32) + " cubes=" + (signature & 0xFFFFFFFFL);
    }

    private static boolean serverIdle(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return true;
        CubicServerLevel cubic = ((ICubicServerLevel) server.overworld()).bcc$cubic();
        // Idle means the cubic level's debug summary starts with zero pending and zero in-flight
        // entries; no cubic level counts as idle.
        return cubic == null || cubic.debugSummary().startsWith("pending=0 inFlight=0 ");
    }

    /** Sodium's task counter where present, else vanilla's chunk flag. */
    private static boolean renderComplete(Minecraft mc) {
        try {
            Object renderer = sodiumRenderer();
            // Any reflection failure falls through to the vanilla check.
            if (renderer != null) return (Boolean) renderer.getClass().getMethod("isTerrainRenderComplete").invoke(renderer);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return mc.levelRenderer.hasRenderedAllSections();
    }

    private static Object sodiumRenderer() throws ReflectiveOperationException {
        Class<?> type;
        try {
            // Looked up by name so Sodium stays optional; null means it is absent or, through
            // instanceNullable, has no renderer right now.
            type = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
        } catch (ClassNotFoundException e) {
            return null;
        }
        return type.getMethod("instanceNullable").invoke(null);
    }

    private static String rendererName() {
        try {
            // Reports "sodium" only while a Sodium world renderer instance exists.
            return sodiumRenderer() != null ? "sodium" : "vanilla";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "vanilla";
        }
    }

    /** Sodium's chunk debug string where present, else vanilla's. */
    private static String rendererStats() {
        try {
            Object renderer = sodiumRenderer();
            if (renderer != null) {
                // String.valueOf turns a null return into "null" instead of throwing.
                return String.valueOf(renderer.getClass().getMethod("getChunksDebugString").invoke(renderer));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Minecraft.getInstance().levelRenderer.getSectionStatistics();
    }

    /** Iris shader pack state: "on", "off", or "none" without Iris. */
    private static String shaderState() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return (boolean) api.getMethod("isShaderPackInUse").invoke(instance) ? "on" : "off";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "none";
        }
    }

    /**
     * Baseline for dhDarkSkipped, taken in startCounters and subtracted in finishPhase.
     */
    private static long dhDarkAtStart;

    /** DH's count of skipped dark cubic sections, read by reflection; 0 when unavailable. */
    private static long dhDarkSkipped() {
        try {
            java.lang.Class<?> renderUtil = Class.forName("com.seibel.distanthorizons.core.util.RenderUtil");
            // Reads the static AtomicLong field on each call; any missing class or field gives 0,
            // which finishPhase then leaves out.
            return ((java.util.concurrent.atomic.AtomicLong) renderUtil.getField("darkCubicSectionsSkipped").get(null)).get();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }
}
