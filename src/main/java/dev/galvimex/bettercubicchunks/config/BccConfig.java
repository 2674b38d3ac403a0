package dev.galvimex.bettercubicchunks.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.core.PositionPacking;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.platform.Services;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Runtime configuration, read from {@code bettercubicchunks.json} in the loader's config directory.
 *
 * <p>The file is parsed leniently, so it may contain comments. Missing keys fall back to defaults and
 * the file is then rewritten. See {@link #template}.
 *
 * <p>The JVM properties {@code bcc.positionPacking} and {@code bcc.cubeWorld.size} override the file.
 */
public record BccConfig(
        /** How block positions are packed into 64 bits. Decides the maximum world height. */
        PositionPacking positionPacking,

        /**
         * Client: how many cubes above and below the player to render. In singleplayer the world
         * also loads this far. Adjustable with the vertical render distance slider in the video settings.
         */
        int verticalViewDistance,

        /**
         * Dedicated server: how many cubes above and below each player to keep loaded and ticking, and
         * the most a player's vertical render distance can show.
         */
        int verticalLoadDistance,

        /**
         * While a player moves vertically, how many extra cubes above and below are kept loaded so
         * terrain is ready when falling, climbing or flying.
         */
        int verticalGenerationLookahead,

        /** Compression for cube region files. */
        CubeCompression cubeCompression,

        /** Cap on concurrent cube generation tasks on the server. */
        int maxConcurrentCubeGeneration,

        /**
         * Singleplayer: worker threads generating while the near view (6 cubes around the player) is
         * complete, i.e. only distant cubes are left. 0 = derive from the count above (two fifths, at
         * least 2); equal to it = disabled. Dedicated servers always use every thread.
         */
        int farGenerationThreads,

        /** Maximum number of vertically adjacent cubes generated in one pass. */
        int generationBatchHeight,

        /**
         * How many cubes below the ground of a column, and of the columns around it, are generated
         * although nothing can see them. -1 generates every cube in view, as vanilla generates whole
         * columns.
         */
        int depthBelowSurface,

        /**
         * Maximum cubes sent to each player per server tick (also the budget for light updates of cubes
         * a player already has).
         */
        int cubesSentPerTick,

        boolean debugLogging,

        /** Per-integration switches; each only matters when the matching mod is installed. */
        Compat compat,

        /** Worldgen defaults. */
        Worldgen worldgen
) {
    /**
     * Both the parse clamps and the video settings slider use these bounds.
     */
    public static final String FILE_NAME = "bettercubicchunks.json";
    public static final int MIN_VERTICAL_DISTANCE = 2;
    public static final int MAX_VERTICAL_DISTANCE = 64;

    public enum CubeCompression {
        NONE,
        DEFLATE,
        LZ4
    }

    /**
     * {@code distantHorizonsLodMinY} and {@code distantHorizonsLodHeight} lay the cubic dimension
     * out for Distant Horizons: DH stores at most 4080 blocks of height per level, so the dimension is
     * cut into bands of this height, stacked from MinY upwards and downwards; each band is a DH level
     * of its own. Both are rounded down to multiples of 16.
     *
     * <p>{@code immersivePortalsVerticalDistance} is how many cubes above and below a portal's
     * destination are kept loaded and streamed.
     */
    public record Compat(boolean sodium,
                         boolean iris,
                         boolean distantHorizons,
                         boolean immersivePortals,
                         int distantHorizonsLodMinY,
                         int distantHorizonsLodHeight,
                         int immersivePortalsVerticalDistance) {
        /**
         * The default band height equals MAX_LOD_HEIGHT, the 4080-block DH limit.
         */
        public static final Compat DEFAULT = new Compat(true, true, true, true,
            -320, Compat.MAX_LOD_HEIGHT, 4);

        /** The most blocks of height DH stores in one level. */
        public static final int MAX_LOD_HEIGHT = 4080;
        /** The earlier default height, migrated to the current default on load. */
        static final int LEGACY_LOD_HEIGHT = 4096;
        /** The layout defaults before the current ones. */
        public static final int PREVIOUS_DEFAULT_LOD_MIN_Y = -1024;
        public static final int PREVIOUS_DEFAULT_LOD_HEIGHT = 3072;

    }

    /**
     * Defaults for new Cubic World worlds; the creation screen starts from them and a world keeps the
     * values it was made with.
     */
    public record Worldgen(boolean cubicPresetAsDefault, CubeWorld cubeWorld) {
        public static final Worldgen DEFAULT = new Worldgen(false, CubeWorld.DEFAULT);

        public record CubeWorld(int size, int fillPercent, GravityMode gravity, int gravityCylinderPercent,
                                boolean caves, boolean trees) {
            /**
             * Size 0 means as large as the position packing allows.
             */
            public static final CubeWorld DEFAULT = new CubeWorld(0, 60, GravityMode.CENTRAL, 50, true, true);
        }
    }

    /** The defaults used when the file is missing keys or cannot be read. */
    public static final BccConfig DEFAULT = new BccConfig(
            PositionPacking.TALL,
            8,
            8,
            2,
            CubeCompression.LZ4,
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
            0,
            4,
            3,
            128,
            false,
            Compat.DEFAULT,
            Worldgen.DEFAULT
    );

    /**
     * Volatile, so the unlocked first read in get() sees a fully built config.
     */
    private static volatile BccConfig instance;

    /**
     * Double-checked locking: only the first call loads the file and applies the JVM properties.
     * Later calls return the same object until update or setForTesting replaces it.
     */
    public static BccConfig get() {
        BccConfig current = instance;
        if (current == null) {
            synchronized (BccConfig.class) {
                current = instance;
                if (current == null) {
                    current = load();
                    // Applied after load, so the properties win over the file. The load-time
                    // rewrite has already happened, so the file keeps its own values.
                    current = withPropertyOverrides(current);
                    instance = current;
                }
            }
        }
        return current;
    }

    /** This config with the vertical view distance changed (the video settings slider). */
    public BccConfig withVerticalViewDistance(int distance) {
        // Clamped to 2..64: 100 becomes 64 and 0 becomes 2.
        int clamped = Math.max(MIN_VERTICAL_DISTANCE, Math.min(MAX_VERTICAL_DISTANCE, distance));
        return new BccConfig(positionPacking, clamped, verticalLoadDistance, verticalGenerationLookahead,
                cubeCompression, maxConcurrentCubeGeneration, farGenerationThreads, generationBatchHeight,
                depthBelowSurface, cubesSentPerTick, debugLogging, compat, worldgen);
    }

    /** Installs a config and saves it to the config file. */
    public static synchronized void update(BccConfig config) {
        // Installed before saving, so a failed write still changes the running game.
        instance = config;
        try {
            Path dir = Services.PLATFORM.getConfigDirectory();
            Files.createDirectories(dir);
            writeTemplate(dir.resolve(FILE_NAME), config);
        } catch (IOException | RuntimeException e) {
            BetterCubicChunks.LOGGER.error("Could not save {}; the change lasts until the game closes", FILE_NAME, e);
        }
    }

    /** Installs a config for tests; fails if a different one is already in use. */
    public static synchronized void setForTesting(BccConfig config) {
        // An equal config is accepted, because records compare by component; repeated test setup
        // with the same values passes.
        if (instance != null && !instance.equals(config)) {
            throw new IllegalStateException("Config already frozen");
        }
        instance = config;
    }

    private static BccConfig load() {
        Path dir;
        try {
            // Catches Throwable, not just exceptions, so a failing platform service lookup still
            // leaves the game with defaults and no file written.
            dir = Services.PLATFORM.getConfigDirectory();
        } catch (Throwable t) {
            // No loader platform service available.
            BetterCubicChunks.LOGGER.warn("No loader platform available; using default config");
            return DEFAULT;
        }
        Path file = dir.resolve(FILE_NAME);
        try {
            // First run: a full default file is written and DEFAULT is returned unparsed.
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                writeTemplate(file, DEFAULT);
                BetterCubicChunks.LOGGER.info("Wrote default config to {}", file);
                return DEFAULT;
            }
            // Invalid UTF-8 throws MalformedInputException, an IOException, so the game falls back
            // to defaults below.
            String text = Files.readString(file, StandardCharsets.UTF_8);
            ParseResult result = parse(text);
            // A rewrite happens only when a key is absent, of the wrong type, or holds the legacy
            // DH height. Out-of-range values alone are clamped in memory and do not trigger a
            // rewrite. When a rewrite does happen, the clamped values are what gets written.
            if (result.hadMissingKeys()) {
                // Rewrite with defaults filled in; the user's values were parsed from this same text.
                try {
                    writeTemplate(file, result.config());
                    BetterCubicChunks.LOGGER.info("Config {} was missing keys; rewrote it with defaults filled in", file);
                } catch (IOException | RuntimeException e) {
                    BetterCubicChunks.LOGGER.warn("Config {} was missing keys and could not be rewritten", file, e);
                }
            }
            return result.config();
        } catch (IOException | RuntimeException e) {
            BetterCubicChunks.LOGGER.error(
                    "Could not read {}; using defaults. Fix or delete the file to silence this.", file, e);
            return DEFAULT;
        }
    }

    /** The parsed config plus whether any key was missing. */
    public record ParseResult(BccConfig config, boolean hadMissingKeys) {}

    /** Parses the config text (comments allowed), filling in defaults and clamping out-of-range values. */
    public static ParseResult parse(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        // Lenient mode is what accepts the // comments that template writes. Without it the file
        // this class writes could not be read back.
        reader.setLenient(true);
        JsonElement root = JsonParser.parseReader(reader);
        // Caught in load, which then uses defaults.
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("Config root must be a JSON object");
        }
        JsonObject o = root.getAsJsonObject();
        MissingTracker missing = new MissingTracker();
        PositionPacking packing = PositionPacking.fromName(missing.string(o, "positionPacking",
                DEFAULT.positionPacking().name()));
        int verticalView = clamp(missing.integer(o, "verticalViewDistance",
                DEFAULT.verticalViewDistance()), MIN_VERTICAL_DISTANCE, MAX_VERTICAL_DISTANCE,
                "verticalViewDistance");
        int verticalLoad = clamp(missing.integer(o, "verticalLoadDistance",
                DEFAULT.verticalLoadDistance()), MIN_VERTICAL_DISTANCE, MAX_VERTICAL_DISTANCE,
                "verticalLoadDistance");
        int verticalGeneration = clamp(missing.integer(o, "verticalGenerationLookahead",
                DEFAULT.verticalGenerationLookahead()), 0, 16, "verticalGenerationLookahead");
        // Upper-cased first, so "lz4" is accepted. An unknown name makes valueOf throw
        // IllegalArgumentException.
        CubeCompression compression = CubeCompression.valueOf(missing.string(o, "cubeCompression",
                DEFAULT.cubeCompression().name()).toUpperCase(Locale.ROOT));
        int maxGen = clamp(missing.integer(o, "maxConcurrentCubeGeneration",
                DEFAULT.maxConcurrentCubeGeneration()), 1, 64, "maxConcurrentCubeGeneration");
        int farGen = clamp(missing.integer(o, "farGenerationThreads",
                DEFAULT.farGenerationThreads()), 0, 64, "farGenerationThreads");
        int batchHeight = clamp(missing.integer(o, "generationBatchHeight",
                DEFAULT.generationBatchHeight()), 1, 16, "generationBatchHeight");
        int depthBelow = clamp(missing.integer(o, "depthBelowSurface",
                DEFAULT.depthBelowSurface()), -1, 64, "depthBelowSurface");
        int sentPerTick = clamp(missing.integer(o, "cubesSentPerTick",
                DEFAULT.cubesSentPerTick()), 1, 1024, "cubesSentPerTick");
        boolean debug = missing.bool(o, "debugLogging", DEFAULT.debugLogging());

        // A missing or non-object section yields an empty object, so every key inside it also
        // takes its default and marks the file for rewriting.
        JsonObject compatObj = missing.object(o, "compat");
        // & ~15 rounds towards negative infinity: -330 becomes -336 and 100 becomes 96. The height
        // is migrated before the clamp, because the legacy 4096 lies above the 256..4080 range and
        // would otherwise only be clamped with a warning. After clamping, 300 becomes 288; 4080 is
        // already a multiple of 16.
        Compat compat = new Compat(
                missing.bool(compatObj, "sodium", Compat.DEFAULT.sodium()),
                missing.bool(compatObj, "iris", Compat.DEFAULT.iris()),
                missing.bool(compatObj, "distantHorizons", Compat.DEFAULT.distantHorizons()),
                missing.bool(compatObj, "immersivePortals", Compat.DEFAULT.immersivePortals()),
                // Rounded down to multiples of 16.
                clamp(missing.integer(compatObj, "distantHorizonsLodMinY",
                                Compat.DEFAULT.distantHorizonsLodMinY()),
                                -1_000_000, 1_000_000, "distantHorizonsLodMinY") & ~15,
                clamp(migrateLodHeight(missing, missing.integer(compatObj, "distantHorizonsLodHeight",
                        Compat.DEFAULT.distantHorizonsLodHeight())),
                                256, Compat.MAX_LOD_HEIGHT, "distantHorizonsLodHeight") & ~15,
                clamp(missing.integer(compatObj, "immersivePortalsVerticalDistance",
                        Compat.DEFAULT.immersivePortalsVerticalDistance()), 1,
                        MAX_VERTICAL_DISTANCE, "immersivePortalsVerticalDistance"));

        JsonObject wgObj = missing.object(o, "worldgen");
        JsonObject cubeObj = missing.object(wgObj, "cubeWorld");
        Worldgen.CubeWorld cubeDefaults = Worldgen.CubeWorld.DEFAULT;
        // fillPercent stays within 10..95, so both the solid cube and the sky margin are
        // non-empty.
        Worldgen.CubeWorld cubeWorld = new Worldgen.CubeWorld(
                // 0 means as large as the position packing allows.
                clamp(missing.integer(cubeObj, "size", cubeDefaults.size()),
                        0, 100_000_000, "cubeWorld.size"),
                clamp(missing.integer(cubeObj, "fillPercent", cubeDefaults.fillPercent()),
                        CubeWorldSettings.MIN_FILL, CubeWorldSettings.MAX_FILL, "cubeWorld.fillPercent"),
                GravityMode.fromName(missing.string(cubeObj, "gravity", cubeDefaults.gravity().name())),
                clamp(missing.integer(cubeObj, "gravityCylinderPercent",
                        cubeDefaults.gravityCylinderPercent()), 0, 100, "cubeWorld.gravityCylinderPercent"),
                missing.bool(cubeObj, "caves", cubeDefaults.caves()),
                missing.bool(cubeObj, "trees", cubeDefaults.trees()));
        Worldgen worldgen = new Worldgen(
                missing.bool(wgObj, "cubicPresetAsDefault", Worldgen.DEFAULT.cubicPresetAsDefault()),
                cubeWorld);

        BccConfig config = new BccConfig(packing, verticalView, verticalLoad, verticalGeneration,
                compression, maxGen, farGen, batchHeight, depthBelow, sentPerTick, debug, compat, worldgen);
        // Also true when the legacy height was migrated, not only when a key was absent.
        return new ParseResult(config, missing.any);
    }

    /**
     * Replaces the legacy default height with the current default and marks the file for rewriting.
     * Other values pass through unchanged.
     */
    private static int migrateLodHeight(MissingTracker missing, int value) {
        // Only the exact value 4096 is migrated; every other value is left to the clamp.
        if (value == Compat.LEGACY_LOD_HEIGHT) {
            BetterCubicChunks.LOGGER.info("Config '{}' = {} was the old default; using {}",
                    "distantHorizonsLodHeight", value, Compat.DEFAULT.distantHorizonsLodHeight());
            // Reuses the missing flag to force a rewrite, so the file no longer holds 4096 and the
            // migration is not repeated on the next load.
            missing.any = true;
            return Compat.DEFAULT.distantHorizonsLodHeight();
        }
        return value;
    }

    private static int clamp(int value, int min, int max, String key) {
        // Logs and clamps without marking the key missing. For example, cubesSentPerTick 0 becomes
        // 1.
        if (value < min || value > max) {
            BetterCubicChunks.LOGGER.warn("Config '{}' = {} is outside {}..{}; clamping", key, value, min, max);
            return Math.max(min, Math.min(max, value));
        }
        return value;
    }

    /** Writes to a temporary file first, then moves it over the target atomically. */
    private static void writeTemplate(Path file, BccConfig config) throws IOException {
        // The temporary file sits in the same directory so the move can be atomic; readers never
        // see a half-written file. Where the file system cannot move atomically, Files.move throws
        // AtomicMoveNotSupportedException, an IOException, and the .tmp file is left behind.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, template(config), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Tracks whether any key used a default (so the file has to be rewritten with the defaults). */
    private static final class MissingTracker {
        /**
         * Set by any accessor that falls back to a default, and by the height migration.
         */
        boolean any;

        JsonObject object(JsonObject parent, String key) {
            JsonElement e = parent.get(key);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
            any = true;
            return new JsonObject();
        }

        String string(JsonObject o, String key, String def) {
            JsonElement e = o.get(key);
            // Any primitive is accepted: a number or boolean is returned as its text, for example
            // true becomes "true".
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
            any = true;
            return def;
        }

        int integer(JsonObject o, String key, int def) {
            JsonElement e = o.get(key);
            // A value of the wrong type, such as "8" in quotes, counts as missing: the default is
            // used and the rewrite replaces the user's value.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
            any = true;
            return def;
        }

        boolean bool(JsonObject o, String key, boolean def) {
            JsonElement e = o.get(key);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            any = true;
            return def;
        }
    }

    /** True unless the vanilla position packing is used. */
    public boolean isRepacked() {
        return !positionPacking.isVanilla();
    }

    /**
     * Serialises the config to the commented file text. Always emits every key.
     */
    public static String template(BccConfig c) {
        // The placeholders are filled positionally, so the argument list below must keep the same
        // order as the keys. The text must stay parseable by parse, which is why only // comments
        // are used.
        return """
                // Better Cubic Chunks configuration.
                // Comments are allowed in this file. Delete a key to restore its default.
                {
                  // How block positions are packed into 64 bits. Decides the maximum world height.
                  //   VANILLA : +/-2048 blocks (no re-packing, maximum compatibility)
                  //   TALL    : +/-32768 blocks, horizontal limit +/-8.39 million blocks   (default)
                  //   HUGE    : +/-524288 blocks, horizontal limit +/-2.10 million blocks
                  // Requires a restart. Client and server must match. A world created with one
                  // packing cannot be opened with another.
                  "positionPacking": "%s",

                  // Client: how many cubes (16 blocks each) above and below the player to render.
                  // This is the Vertical Render Distance slider in the video settings. In singleplayer
                  // the world also loads this far.
                  "verticalViewDistance": %d,

                  // Dedicated server: how many cubes above and below each player to keep loaded and
                  // ticking, and the most a player's vertical render distance can show.
                  "verticalLoadDistance": %d,

                  // Server: while a player moves vertically, this many extra cubes above and below are
                  // kept loaded so terrain is ready when falling, climbing or flying.
                  "verticalGenerationLookahead": %d,

                  // Compression for cube region files: NONE, DEFLATE or LZ4 (fastest, default).
                  "cubeCompression": "%s",

                  // Server: worker threads allowed to generate cubes at the same time.
                  "maxConcurrentCubeGeneration": %d,

                  // Singleplayer: worker threads generating while the near view (6 cubes around the
                  // player) is complete and only distant cubes are left. With every thread busy the
                  // render thread and the graphics driver find no core, and the frame rate halves
                  // while terrain nobody is looking at yet fills in. 0 uses two fifths of the threads
                  // above (at least 2); the same number as above turns this off. Dedicated servers
                  // always use every thread.
                  "farGenerationThreads": %d,

                  // Server: up to this many vertically adjacent cubes are generated in one pass. Larger
                  // batches amortise the per-pass setup (2D noise, carver walks) over more cubes.
                  "generationBatchHeight": %d,

                  // Server: cubes below the ground of a column (and the columns around it) that are
                  // generated although nothing can see them. Deeper cubes wait until a cave, ravine or
                  // cliff opens into them, or a player comes within 3 cubes: under a player on the
                  // surface, most of the view is solid rock nobody sees. -1 generates every cube in
                  // view, as vanilla generates whole columns.
                  "depthBelowSurface": %d,

                  // Server: maximum cubes sent to each player per tick (also the budget for light
                  // updates of cubes a player already has). 128 fills a render distance 12 view in
                  // a few seconds; lower it for players on slow connections.
                  "cubesSentPerTick": %d,

                  // Verbose logging of cube streaming and generation.
                  "debugLogging": %b,

                  // Per-mod integrations. Each only matters when that mod is installed.
                  "compat": {
                    "sodium": %b,
                    "iris": %b,
                    "distantHorizons": %b,
                    "immersivePortals": %b,
                    // Distant Horizons stores at most 4080 blocks of height per level, so a cubic
                    // dimension is cut into bands of this height, stacked from this block Y upwards
                    // and downwards; each band is a DH level of its own and the band a player is in
                    // is the one they see. The defaults put the Cubic world type's surface terrain
                    // and its sky islands in one band. Changing the layout regenerates the world's
                    // Distant Horizons data (LOD heights are stored relative to the band's floor).
                    "distantHorizonsLodMinY": %d,
                    "distantHorizonsLodHeight": %d,
                    // Immersive Portals: cubes above and below a portal's destination that are kept
                    // loaded and streamed for the view through the portal.
                    "immersivePortalsVerticalDistance": %d
                  },

                  "worldgen": {
                    // Pre-select the Cubic World type on the world creation screen.
                    "cubicPresetAsDefault": %b,
                    // Defaults for new Cubic World worlds; the creation screen starts from them and a
                    // world keeps the values it was made with.
                    "cubeWorld": {
                      // Edge of the world box in blocks (the world border is +/- half of it). 0 means
                      // as large as the position packing allows, at most 1 000 000: HUGE gives a cube of
                      // a million blocks, TALL 32 768, VANILLA 4 064.
                      "size": %d,
                      // The solid cube's edge as a percentage of the size; the rest is sky over each face.
                      "fillPercent": %d,
                      // SIX_FACES: gravity points straight into the face you are over and flips at the
                      // edges. CENTRAL: straight inside a cylinder around each face's middle, then turning
                      // towards the cube's centre until, at the edge, it points exactly at it.
                      "gravity": "%s",
                      // CENTRAL only: the cylinder's radius as a percentage of a face's half edge.
                      "gravityCylinderPercent": %d,
                      "caves": %b,
                      "trees": %b
                    }
                  }
                }
                """.formatted(c.positionPacking().name(), c.verticalViewDistance(), c.verticalLoadDistance(),
                c.verticalGenerationLookahead(), c.cubeCompression().name(),
                c.maxConcurrentCubeGeneration(), c.farGenerationThreads(), c.generationBatchHeight(),
                c.depthBelowSurface(), c.cubesSentPerTick(), c.debugLogging(),
                c.compat().sodium(), c.compat().iris(), c.compat().distantHorizons(),
                c.compat().immersivePortals(), c.compat().distantHorizonsLodMinY(),
                c.compat().distantHorizonsLodHeight(), c.compat().immersivePortalsVerticalDistance(),
                c.worldgen().cubicPresetAsDefault(), c.worldgen().cubeWorld().size(),
                c.worldgen().cubeWorld().fillPercent(), c.worldgen().cubeWorld().gravity().name(),
                c.worldgen().cubeWorld().gravityCylinderPercent(), c.worldgen().cubeWorld().caves(),
                c.worldgen().cubeWorld().trees());
    }

    // The JVM properties bcc.positionPacking and bcc.cubeWorld.size override the values from the file.
    private static BccConfig withPropertyOverrides(BccConfig config) {
        // Read only once, when get() first loads the config.
        String packing = System.getProperty("bcc.positionPacking");
        String cubeSize = System.getProperty("bcc.cubeWorld.size");
        // Without either property the same instance is returned.
        if (packing == null && cubeSize == null) {
            return config;
        }
        PositionPacking resolvedPacking = packing == null
            ? config.positionPacking() : PositionPacking.fromName(packing);
        Worldgen.CubeWorld cube = config.worldgen().cubeWorld();
        if (cubeSize != null) {
            // A non-numeric size throws NumberFormatException out of get(). The value is used as
            // given, without the 0..100_000_000 range check the file value gets.
            cube = new Worldgen.CubeWorld(Integer.parseInt(cubeSize.trim()), cube.fillPercent(),
                cube.gravity(), cube.gravityCylinderPercent(), cube.caves(), cube.trees());
        }
        BetterCubicChunks.LOGGER.info(
            "Config overridden by JVM properties: positionPacking={}, cubeWorld.size={}",
            resolvedPacking, cube.size());
        return new BccConfig(resolvedPacking, config.verticalViewDistance(), config.verticalLoadDistance(),
                config.verticalGenerationLookahead(), config.cubeCompression(),
                config.maxConcurrentCubeGeneration(), config.farGenerationThreads(),
                config.generationBatchHeight(), config.depthBelowSurface(), config.cubesSentPerTick(),
                config.debugLogging(), config.compat(), new Worldgen(
                    config.worldgen().cubicPresetAsDefault(), cube));
    }

    private static Reader unused() {
        return null;
    }

}
