package dev.galvimex.bettercubicchunks.client.map;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Paints the world's top surface from a {@link LodSurfaceSource} and shows it on the world map.
 * Painting happens off the render thread, a few tiles at a time, and tiles already painted are
 * kept on the render thread as the map scrolls.
 */
public final class SurfaceMap {

    /** Pixels on one side of a tile, and the coarsest level of detail. */
    public static final int TILE_PIXELS = 256;
    /**
     * A tile at level L covers 256 * 2^L blocks on a side. At level 24 that is 2^32 blocks, and 1
     * << 24 still fits in an int.
     */
    private static final int MAX_LEVEL = 24;

    /** The most tiles held on to before unused ones are forgotten. */
    private static final int MAX_TILES = 320;
    /** The most tiles that wait to be painted, so the painters can't build up a huge backlog. */
    private static final int MAX_WAITING = 80;
    private static final int UPLOADS_PER_FRAME = 8;
    /** How many levels coarser the far stand-in asked for is, and the most levels coarser a stand-in is looked for. */
    private static final int STAND_IN_STEP = 3;
    private static final int MAX_STAND_IN_STEPS = 9;

    /** How quickly the surface fades in. */
    private static final long FADE_IN_MS = 180;
    /** Added to the detail level worked out from the scale before rounding down, so coarser tiles are picked a little early. */
    private static final double LARGEST_DRAWN = 0.3;
    /** Frames a tile may be skipped before it is forgotten. */
    private static final int WANTED_FRAMES = 40;
    /** Frames after which an unused tile is forgotten even when there are few tiles. */
    private static final int KEPT_FRAMES = 600;
    /** How long to wait before going back to a finished tile, to look for anything the first painting missed. */
    private static final long REPAINT_AFTER_MS = 6_000;

    /**
     * WAITING means queued or being painted, PAINTED means the image is ready for upload, READY
     * means the upload has been handled, and DROPPED means not painted or failed.
     */
    private static final int WAITING = 0;
    private static final int PAINTED = 1;
    private static final int READY = 2;
    private static final int DROPPED = 3;

    private static final AtomicInteger PAINTER_THREADS = new AtomicInteger();
    /** Painting is shared between every map, so only this many tiles are painted at any one time. */
    private static final int PAINTER_COUNT = Math.max(3, Math.min(8, Runtime.getRuntime().availableProcessors() * 2 / 5));
    /**
     * Core and maximum are equal and the queue is unbounded, so at most PAINTER_COUNT threads run
     * and extra tiles wait in priority order.
     */
    private static final ThreadPoolExecutor PAINTERS = new ThreadPoolExecutor(
            PAINTER_COUNT, PAINTER_COUNT, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "BCC-SurfaceMap-" + PAINTER_THREADS.incrementAndGet());
                // Daemon threads never keep the game from exiting.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY + 1);
                return thread;
            });
    /** Reads ahead in the world, so the painters are rarely kept waiting for the ground underneath. */
    private static final ThreadPoolExecutor ASKER = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "BCC-SurfaceMap-Ahead");
                thread.setDaemon(true);
                return thread;
            });
    /** How often the painters' timings are put in the log. */
    private static final long REPORT_EVERY_MS = 10_000;
    private final AtomicLong paintedTiles = new AtomicLong();
    private final AtomicLong waitedMs = new AtomicLong();
    private final AtomicLong paintedMs = new AtomicLong();
    private final AtomicLong slowestMs = new AtomicLong();
    private long reportedAtMs = System.currentTimeMillis();

    static {
        // This lets even core threads end after 30 idle seconds, so no threads linger while no map
        // is painting.
        PAINTERS.allowCoreThreadTimeOut(true);
        ASKER.allowCoreThreadTimeOut(true);
    }

    /**
     * This holds one more value than the tile has pixels in each direction. Each painter thread
     * has its own, reused for every tile it paints.
     */
    private static final ThreadLocal<int[]> HEIGHTS = ThreadLocal.withInitial(() -> new int[257 * 257]);
    private static final ThreadLocal<int[]> PIXELS = ThreadLocal.withInitial(() -> new int[TILE_PIXELS * TILE_PIXELS]);

    /** The surface map of the level shown; there is only one of them and it is used only from the render thread. */
    @Nullable
    private static SurfaceMap current;

    private final LodSurfaceSource source;
    /** Where the world's land is, or {@code null} when it isn't known, in whole blocks. */
    @Nullable
    private final int[] extent;
    /** The level whose one tile covers the whole of the land, or -1 when the land's extent isn't known. */
    private final int wholeLevel;

    /** Only ever touched on the render thread. */
    private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    private final ConcurrentLinkedQueue<Tile> finished = new ConcurrentLinkedQueue<>();

    private final AtomicInteger waiting = new AtomicInteger();
    private volatile long frame;
    private volatile boolean closed;
    private long sequence;

    /** Where the map was looked at last, in blocks, for ordering the painting by nearness. */
    private double viewX;
    private double viewZ;

    private SurfaceMap(LodSurfaceSource source) {
        this.source = source;
        // The extent is read as west, north, east, south, the order in which draw clamps to it.
        this.extent = source.lodExtent();

        int whole = -1;
        if (this.extent != null) {
            double span = Math.max(1, Math.max((double) this.extent[2] - this.extent[0], (double) this.extent[3] - this.extent[1]));
            // This picks the smallest level whose tile is at least as wide as the land. A span of
            // 100,000 blocks gives ceil(log2(390.6)) = 9, and 256 * 512 = 131,072. Land narrower
            // than 256 blocks gives level 0.
            double levels = Math.ceil(Math.log(span / TILE_PIXELS) / Math.log(2));
            whole = (int) Math.max(0, Math.min(MAX_LEVEL, levels));
        }
        this.wholeLevel = whole;
    }

    /**
     * The surface map for the world that is shown and where the ground is painted from, kept
     * between frames and recreated when either changes. {@code null} when the world can't be
     * painted from.
     */
    @Nullable
    public static SurfaceMap current() {
        RenderSystem.assertOnRenderThread();
        Minecraft client = Minecraft.getInstance();
        IntegratedServer server = client.getSingleplayerServer();
        // Only an integrated server's level is looked at, so this is null on a remote server.
        ServerLevel level = server != null && client.level != null ? server.getLevel(client.level.dimension()) : null;
        LodSurfaceSource source = level != null && level.getChunkSource().getGenerator() instanceof LodSurfaceSource described
                ? described : null;

        // A different source, such as another dimension, closes the old map and frees its textures
        // before a new one is made.
        if (current != null && current.source != source) {
            current.close();
            current = null;
        }
        if (current == null && source != null) {
            current = new SurfaceMap(source);
        }
        return current;
    }

    /** A standalone surface map painted from {@code source}; the caller closes it. Must be called on the render thread. */
    public static SurfaceMap of(LodSurfaceSource source) {
        RenderSystem.assertOnRenderThread();
        return new SurfaceMap(source);
    }

    /** The area carrying ground, in whole blocks, or {@code null} when none is known. */
    @Nullable
    public int[] extent() {
        // This returns a copy, so callers can't change the map's extent.
        return this.extent == null ? null : this.extent.clone();
    }

    /**
     * The scale at which the area carrying ground fits inside a screen, leaving a margin around
     * it, or NaN when nothing is known. The scale is in screen pixels per block.
     */
    public double widestScale(int screenWidth, int screenHeight) {
        if (this.extent == null) {
            return Double.NaN;
        }
        double width = Math.max(1, (double) this.extent[2] - this.extent[0]);
        double depth = Math.max(1, (double) this.extent[3] - this.extent[1]);
        // For example, land 4,000 by 2,000 blocks on an 800 by 600 screen gives 0.9 * min(0.2,
        // 0.3) = 0.18 pixels per block.
        return 0.9 * Math.min(screenWidth / width, screenHeight / depth);
    }

    /**
     * Draws the part of the painted world that falls inside the given rectangle of blocks,
     * placed relative to the origin.
     *
     * @param blocksPerPixel how many blocks of the world fit into a pixel of output
     * @param brightness how bright to draw; 1.0 is as the tiles were painted
     * @param opacity 0.0 shows nothing of the ground, 1.0 paints it over whatever had been drawn
     */
    public void draw(Matrix4f pose, double originX, double originZ,
                     double west, double north, double east, double south,
                     double blocksPerPixel, float brightness, float opacity) {
        RenderSystem.assertOnRenderThread();
        // The negated comparisons also reject NaN.
        if (this.closed || !(east > west) || !(south > north) || !(blocksPerPixel > 0)) {
            return;
        }
        brightness = Math.max(0, Math.min(1, brightness));
        opacity = Math.max(0, Math.min(1, opacity));
        // This counts frames for lastWanted. It is written only here, on the render thread, and
        // read by the painters.
        this.frame++;
        this.viewX = (west + east) * 0.5;
        this.viewZ = (north + south) * 0.5;
        // Tiles finished since the last frame are uploaded before drawing, so they show on this
        // frame.
        upload();

        if (this.extent != null) {
            west = Math.max(west, this.extent[0]);
            north = Math.max(north, this.extent[1]);
            east = Math.min(east, this.extent[2]);
            south = Math.min(south, this.extent[3]);
            if (!(east > west) || !(south > north)) {
                return;
            }
        }

        // The level whose tile pixels come closest to one drawn pixel each.
        int level = Math.max(0, Math.min(MAX_LEVEL, (int) Math.floor(Math.log(blocksPerPixel) / Math.log(2) + LARGEST_DRAWN)));
        int fallbackSteps = MAX_STAND_IN_STEPS;

        if (this.wholeLevel > level && this.extent != null) {
            // The tiles covering the whole of the land are always wanted, so there is always a stand-in.
            double spanAtWhole = TILE_PIXELS * (double) (1 << this.wholeLevel);
            // Whole-level tiles are aligned to multiples of their span, so the land can straddle
            // up to four of them, and all of them are wanted.
            for (int x = (int) Math.floor(this.extent[0] / spanAtWhole); x <= (int) Math.floor(this.extent[2] / spanAtWhole); x++) {
                for (int z = (int) Math.floor(this.extent[1] / spanAtWhole); z <= (int) Math.floor(this.extent[3] / spanAtWhole); z++) {
                    want(this.wholeLevel, x, z);
                }
            }
            fallbackSteps = Math.max(fallbackSteps, this.wholeLevel - level);
        }

        double tileSpan = TILE_PIXELS * (double) (1 << level);
        int firstX = (int) Math.floor(west / tileSpan);
        int lastX = (int) Math.floor(east / tileSpan);
        int firstZ = (int) Math.floor(north / tileSpan);
        int lastZ = (int) Math.floor(south / tileSpan);
        // A view wider than 400 tiles, such as 21 by 20, draws nothing. This return comes before
        // any render state is changed, so nothing has to be undone.
        if ((long) (lastX - firstX + 1) * (lastZ - firstZ + 1) > 400) {
            return;
        }

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(brightness, brightness, brightness, opacity);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // The map writes no depth. The depth mask and culling are restored after the loops.
        RenderSystem.depthMask(false);

        // The next ring of tiles is painted too, so scrolling the map finds the ground ready.
        for (int x = firstX - 1; x <= lastX + 1; x++) {
            for (int z = firstZ - 1; z <= lastZ + 1; z++) {
                if (x < firstX || x > lastX || z < firstZ || z > lastZ) {
                    want(level, x, z);
                }
            }
        }

        long now = System.currentTimeMillis();
        for (int x = firstX; x <= lastX; x++) {
            for (int z = firstZ; z <= lastZ; z++) {
                float left = (float) (x * tileSpan - originX);
                float top = (float) (z * tileSpan - originZ);
                float right = (float) ((x + 1) * tileSpan - originX);
                float bottom = (float) ((z + 1) * tileSpan - originZ);

                Tile tile = want(level, x, z);
                boolean ready = tile != null && tile.texture != -1;
                // The tile fades from 0 to 1 over FADE_IN_MS from its first upload. A repaint
                // keeps the old shownAtMs, so it doesn't fade in again.
                float amount = ready ? Math.min(1f, (now - tile.shownAtMs) / (float) FADE_IN_MS) : 0f;
                if (amount < 1f) {
                    // Until the tile has faded in, the nearest coarser tile already on the card stands in for it.
                    want(level + 1, x >> 1, z >> 1);
                    want(level + 3, x >> 3, z >> 3);
                    for (int steps = 1; steps <= fallbackSteps && level + steps <= MAX_LEVEL; steps++) {
                        Tile coarse = this.tiles.get(key(level + steps, x >> steps, z >> steps));
                        if (coarse != null && coarse.texture != -1) {
                            coarse.lastWanted = this.frame;
                            float size = 1f / (1 << steps);
                            // This is x minus x rounded down to a multiple of 2^steps, which stays
                            // within 0 to 2^steps - 1 even for negative x. For example, x = -3
                            // with steps = 2 gives -3 - (-4) = 1, so u = 0.25.
                            float u = (x - ((x >> steps) << steps)) * size;
                            float v = (z - ((z >> steps) << steps)) * size;
                            quad(pose, coarse.texture, left, top, right, bottom, u, v, u + size, v + size);
                            break;
                        }
                    }
                }
                if (!ready) {
                    continue;
                }
                if (amount < 1f) {
                    RenderSystem.setShaderColor(brightness, brightness, brightness, opacity * amount);
                }
                quad(pose, tile.texture, left, top, right, bottom, 0f, 0f, 1f, 1f);
                if (amount < 1f) {
                    RenderSystem.setShaderColor(brightness, brightness, brightness, opacity);
                }
            }
        }

        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableCull();

        forget();
    }

    private static void quad(Matrix4f pose, int texture, float left, float top, float right, float bottom,
                             float u0, float v0, float u1, float v1) {
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The corners run bottom-left, bottom-right, top-right, top-left, with v0 along the top
        // edge.
        buffer.addVertex(pose, left, bottom, 0f).setUv(u0, v1);
        buffer.addVertex(pose, right, bottom, 0f).setUv(u1, v1);
        buffer.addVertex(pose, right, top, 0f).setUv(u1, v0);
        buffer.addVertex(pose, left, top, 0f).setUv(u0, v0);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /** The tile, starting it painting if it hasn't been looked at before; null when there is none and there can't be right now. */
    @Nullable
    private Tile want(int level, int x, int z) {
        if (level > MAX_LEVEL) {
            return null;
        }
        long key = key(level, x, z);
        Tile tile = this.tiles.get(key);
        if (tile == null) {
            // No new tile is made while MAX_WAITING are queued, or for a tile wholly outside the
            // land. Either way it is asked for again on a later frame.
            if (this.waiting.get() >= MAX_WAITING || outside(level, x, z)) {
                return null;
            }
            tile = new Tile(this, level, x, z);
            tile.lastWanted = this.frame;
            this.tiles.put(key, tile);
            submit(tile);
        } else if (tile.state == READY && !tile.complete
                && System.currentTimeMillis() >= tile.repaintAtMs && this.waiting.get() < MAX_WAITING) {
            submit(tile);
        }
        tile.lastWanted = this.frame;
        return tile;
    }

    private void submit(Tile tile) {
        // This is set before the tile is queued. forget and the repaint check act only on READY
        // tiles, so a tile being painted is neither forgotten nor submitted twice.
        tile.state = WAITING;
        // Coarser levels are painted first, then tiles nearer the view, then the newest.
        double span = TILE_PIXELS * (double) (1 << tile.level);
        double dx = ((tile.x + 0.5) * span - this.viewX) / span;
        double dz = ((tile.z + 0.5) * span - this.viewZ) / span;
        // This is the squared distance in tiles, times 16, turned round so that nearer is larger.
        // A tile centre two tiles away gives 0xFFFF - 64. From 64 tiles away on, every tile ties
        // at 0.
        long closeness = 0xFFFFL - Math.min(0xFFFFL, Math.round((dx * dx + dz * dz) * 16));
        // The level fills the bits from 40 up, closeness fills bits 24 to 39, and a 24-bit count
        // below them wraps every 16,777,216 submissions. The order is fixed before the tile is
        // queued, since the queue sorts only on insertion.
        tile.order = ((long) tile.level << 40) | (closeness << 24) | (this.sequence++ & 0xFF_FFFFL);
        tile.askedAtMs = System.currentTimeMillis();
        this.waiting.incrementAndGet();
        PAINTERS.execute(tile);

        LodSurfaceSource source = this.source;
        int[] extent = this.extent;
        int level = tile.level;
        int x = tile.x;
        int z = tile.z;
        // There is one reader with an unbounded queue, so read-ahead runs in submission order. It
        // is skipped once the map is closed.
        ASKER.execute(() -> {
            if (this.closed) {
                return;
            }
            LodSurfaceSource.lookedAt(true);
            try {
                SurfaceMapPainter.askAhead(source, extent, level, x, z, TILE_PIXELS);
            } finally {
                LodSurfaceSource.lookedAt(false);
            }
        });
    }

    /** Whether nothing of the tile falls inside the area that carries ground. */
    private boolean outside(int level, int x, int z) {
        if (this.extent == null) {
            return false;
        }
        double span = TILE_PIXELS * (double) (1 << level);
        // A tile covers x * span up to but not including (x + 1) * span. A tile starting exactly
        // on the east or south edge still counts as inside.
        return (x + 1) * span <= this.extent[0] || x * span > this.extent[2]
                || (z + 1) * span <= this.extent[1] || z * span > this.extent[3];
    }

    private void report() {
        long now = System.currentTimeMillis();
        if (now - this.reportedAtMs < REPORT_EVERY_MS) {
            return;
        }
        // This is whole seconds since the last report, never below 1.
        long seconds = Math.max(1, (now - this.reportedAtMs) / 1_000);
        this.reportedAtMs = now;
        long tiles = this.paintedTiles.getAndSet(0);
        long waited = this.waitedMs.getAndSet(0);
        long painted = this.paintedMs.getAndSet(0);
        long slowest = this.slowestMs.getAndSet(0);
        if (tiles > 0) {
            BetterCubicChunks.LOGGER.info(
                    "Surface map: {} tiles painted in {} s; a tile waited {} ms for a painter and took {} ms to paint (the slowest {} ms); {} are waiting, {} painters",
                    tiles, seconds, waited / tiles, painted / tiles, slowest, this.waiting.get(), PAINTER_COUNT);
        }
    }

    /** Brings finished tiles to the card, a few at a time; one tile's painting can't stall a frame. */
    private void upload() {
        report();
        for (int done = 0; done < UPLOADS_PER_FRAME; done++) {
            Tile tile = this.finished.poll();
            if (tile == null) {
                return;
            }
            // Dropped, or replaced since, while waiting to be put on the card.
            if (tile.state == DROPPED || this.tiles.get(tile.key) != tile) {
                // A tile still in the map with no texture is removed, so the next want makes a
                // fresh one. With a texture it stays and goes back to READY. A tile no longer in
                // the map only loses its image.
                if (this.tiles.get(tile.key) == tile && tile.texture == -1) {
                    this.tiles.remove(tile.key);
                } else if (this.tiles.get(tile.key) == tile) {
                    // A picture is still on the card, so the tile stays and can be painted again.
                    tile.state = READY;
                }
                tile.dropImage();
                continue;
            }

            NativeImage image = tile.image;
            tile.image = null;
            if (image != null) {
                // The image is closed whether or not the upload succeeds, and the tile becomes
                // READY either way.
                try (NativeImage mine = image) {
                    if (tile.texture == -1) {
                        tile.texture = TextureUtil.generateTextureId();
                        TextureUtil.prepareImage(tile.texture, TILE_PIXELS, TILE_PIXELS);
                        tile.shownAtMs = System.currentTimeMillis();
                    } else {
                        // Repainted: the new picture goes into the existing texture.
                        RenderSystem.bindTexture(tile.texture);
                    }
                    // Only coarser levels are uploaded with blurring. Level 0 then gets linear
                    // filtering for shrinking alone, so up close each block stays a sharp square.
                    mine.upload(0, 0, 0, 0, 0, TILE_PIXELS, TILE_PIXELS, tile.level > 0, true, false, false);
                    if (tile.level == 0) {
                        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                    }
                } catch (RuntimeException ex) {
                    BetterCubicChunks.LOGGER.warn("Could not make a texture of surface map tile {}/{}/{}",
                            tile.level, tile.x, tile.z, ex);
                }
                tile.state = READY;
                // Looked at again, after a while, to pick up anything the first painting missed.
                tile.repaintAtMs = System.currentTimeMillis() + REPAINT_AFTER_MS;
            }
        }
    }

    /**
     * Once there are too many tiles, forgets those that haven't been wanted for a while, the
     * longest unused first, down to three quarters of the most held; tiles unused for very long
     * are forgotten as well.
     */
    private void forget() {
        if (this.tiles.size() <= MAX_TILES) {
            return;
        }
        ArrayList<Tile> forgettable = new ArrayList<>();
        for (Tile tile : this.tiles.values()) {
            if (tile.state == READY && this.frame - tile.lastWanted > WANTED_FRAMES) {
                forgettable.add(tile);
            }
        }
        forgettable.sort((a, b) -> Long.compare(a.lastWanted, b.lastWanted));
        // For example, 330 tiles give an excess of 90. The 90 longest unused go first, and after
        // them only tiles unused for more than KEPT_FRAMES. Only READY tiles not wanted for
        // WANTED_FRAMES count, so fewer may go.
        int excess = this.tiles.size() - (MAX_TILES * 3 / 4);
        for (int i = 0; i < forgettable.size(); i++) {
            if (i >= excess && this.frame - forgettable.get(i).lastWanted <= KEPT_FRAMES) {
                // Not unused long enough, and there aren't so many that it has to go.
                break;
            }
            Tile tile = forgettable.get(i);
            this.tiles.remove(tile.key);
            if (tile.texture != -1) {
                TextureUtil.releaseTextureId(tile.texture);
                tile.texture = -1;
            }
        }
    }

    /** Frees the tiles' textures. The caller must do this on the render thread when done with the map. */
    public void close() {
        RenderSystem.assertOnRenderThread();
        // This is set first, so painters and the read-ahead stop working on this map's tiles.
        this.closed = true;
        for (Tile tile : this.tiles.values()) {
            if (tile.texture != -1) {
                TextureUtil.releaseTextureId(tile.texture);
                tile.texture = -1;
            }
        }
        this.tiles.clear();
        Tile finishedTile;
        while ((finishedTile = this.finished.poll()) != null) {
            finishedTile.dropImage();
        }
    }

    private static long key(int level, int x, int z) {
        // Six bits of level sit above 29 bits each of x and z in two's complement, so negative
        // coordinates get their own keys. For example, x = -1 is stored as 0x1FFFFFFF. Keys are
        // distinct only while x and z stay within -2^28 to 2^28 - 1.
        return ((long) level << 58) | ((x & 0x1FFFFFFFL) << 29) | (z & 0x1FFFFFFFL);
    }

    private static final class Tile implements Runnable, Comparable<Tile> {
        final SurfaceMap map;
        final int level;
        final int x;
        final int z;
        final long key;

        /** Shared between the render thread and one painter. */
        volatile int state = WAITING;
        /** When (the map's frame count) this tile was last wanted; read by painters to give up on tiles that scrolled away. */
        volatile long lastWanted;
        /** The order the painters take tiles in: coarser detail first, then nearer the view, then newer. */
        volatile long order;

        /** The pixels, painted but not yet on the card. */
        volatile NativeImage image;
        volatile boolean complete;

        /**
         * texture, repaintAtMs and shownAtMs are used on the render thread only. A texture of -1
         * means none.
         */
        int texture = -1;
        long repaintAtMs;
        long shownAtMs;

        /** When the tile was asked of a painter, to see how long it waited there. */
        volatile long askedAtMs;

        Tile(SurfaceMap map, int level, int x, int z) {
            this.map = map;
            this.level = level;
            this.x = x;
            this.z = z;
            this.key = key(level, x, z);
        }

        void dropImage() {
            NativeImage dropped = this.image;
            this.image = null;
            if (dropped != null) {
                dropped.close();
            }
        }

        @Override
        public void run() {
            try {
                // A tile not wanted for WANTED_FRAMES frames is dropped without being painted.
                if (!this.map.closed
                        && this.map.frame - this.lastWanted <= WANTED_FRAMES) {
                    // Both buffers belong to the painter thread and are reused. The pixels are
                    // copied into the image before this task ends, so the next tile on the thread
                    // can overwrite them.
                    int[] pixels = PIXELS.get();
                    long started = System.currentTimeMillis();
                    LodSurfaceSource.lookedAt(true);
                    try {
                        this.complete = SurfaceMapPainter.paint(this.map.source, this.map.extent,
                                this.level, this.x, this.z, TILE_PIXELS, pixels, HEIGHTS.get());
                    } finally {
                        LodSurfaceSource.lookedAt(false);
                    }
                    long took = System.currentTimeMillis() - started;
                    this.map.paintedTiles.incrementAndGet();
                    this.map.waitedMs.addAndGet(Math.max(0, started - this.askedAtMs));
                    this.map.paintedMs.addAndGet(took);
                    this.map.slowestMs.accumulateAndGet(took, Math::max);

                    NativeImage painted = new NativeImage(TILE_PIXELS, TILE_PIXELS, false);
                    for (int z = 0; z < TILE_PIXELS; z++) {
                        for (int x = 0; x < TILE_PIXELS; x++) {
                            painted.setPixelRGBA(x, z, pixels[z * TILE_PIXELS + x]);
                        }
                    }
                    this.image = painted;
                    this.state = PAINTED;
                } else {
                    this.state = DROPPED;
                }
            } catch (Throwable ex) {
                BetterCubicChunks.LOGGER.warn("Could not paint surface map tile {}/{}/{}",
                        this.level, this.x, this.z, ex);
                this.state = DROPPED;
            } finally {
                // This always runs, so the waiting count falls and the tile reaches finished even
                // when it was dropped or failed, and upload can clean it up. A painter that
                // finishes after close drops its own image, since close may already have drained
                // finished.
                this.map.waiting.decrementAndGet();
                this.map.finished.add(this);
                if (this.map.closed) {
                    dropImage();
                }
            }
        }

        @Override
        public int compareTo(Tile other) {
            // This is reversed because the priority queue hands out its smallest element first, so
            // the tile with the largest order is painted first.
            return Long.compare(other.order, this.order);
        }
    }
}
