package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-sector client horizon: for each horizontal sector around the camera, the
 * distance to the nearest column whose terrain in the camera's vertical band is
 * not yet known to be complete.
 */
public final class ClientRealTerrain {
    /** Vertical padding around a column's reported ground range. */
    private static final int GROUND_MARGIN = 64;
    /**
     * With 36 sectors, each one covers 10 degrees of yaw.
     */
    public static final int SECTORS = 36;

    /**
     * The value -1 means not computed. tick writes sectorRadii first and then radius, and readers
     * load each field once.
     */
    private static volatile int radius = -1;
    private static volatile int[] sectorRadii;
    /** The scan runs once every this many ticks. */
    private static final int INTERVAL_TICKS = 3;
    /**
     * This counts tick calls that get past the level and cubic checks. It is the clock for both
     * the scan interval and the grace window.
     */
    private static long ticks;

    private ClientRealTerrain() {}

    /** The nearest sector horizon in blocks; {@code -1} when not computed. */
    public static int radius() {
        return radius;
    }

    /** The horizon seen across a view direction's {@code +-halfArc} degrees of yaw. */
    public static int radius(float yawDegrees, float halfArcDegrees) {
        int[] sectors = sectorRadii;
        int uniform = radius;
        if (sectors == null || uniform < 0 || halfArcDegrees >= 180.0F) {
            return uniform;
        }
        // Worked example: a half arc of 35 degrees gives ceil(3.5) + 1 = 5 sectors on each side,
        // an 11-sector window. The extra sector allows for the view edge falling partway into a
        // sector.
        double span = 360.0 / SECTORS;
        int halfSectors = (int) Math.ceil(halfArcDegrees / span) + 1;
        // At 18 or more sectors a side, the window holds 37 or more sectors, which wraps past all
        // 36.
        if (halfSectors >= SECTORS / 2) {
            // The window would cover every sector.
            return uniform;
        }
        int yawCenter = sectorOf(yawDegrees);
        int narrowest = Integer.MAX_VALUE;
        for (int offset = -halfSectors; offset <= halfSectors; offset++) {
            narrowest = Math.min(narrowest, sectors[Math.floorMod(yawCenter + offset, SECTORS)]);
        }
        return narrowest;
    }

    /** The SECTORS partition of the horizon, shared by the scanner and
     *  {@link #radius(float, float)}. */
    private static int sectorOf(double yawDegrees) {
        double index = yawDegrees / 360.0;
        // This wraps the fraction into [0, 1). Worked example: yaw -90 gives -0.25, which becomes
        // 0.75 and then sector 27.
        index -= Math.floor(index);
        // A tiny negative fraction can round up to exactly 1.0, which would give index 36. The min
        // keeps the result at 35.
        return Math.min(SECTORS - 1, (int) (index * SECTORS));
    }

    /** Per level, each column's reported ground range: minimum in the high and
     *  maximum in the low 32 bits. */
    private static final Map<ClientLevel, Long2LongOpenHashMap> GROUNDS =
            new WeakHashMap<>();
    /**
     * No stored entry can equal this sentinel, because a minY of Integer.MIN_VALUE is removed
     * rather than packed.
     */
    private static final long NO_GROUND = Long.MIN_VALUE;
    /**
     * Once this many ranges are held, the whole map is cleared rather than trimmed. Cleared
     * columns then read as unreported.
     */
    private static final int MAX_GROUNDS_REMEMBERED = 65_536;
    /** Ticks a column last seen complete may read incomplete before it caps its
     *  sectors. */
    private static final int GRACE_TICKS =
            Math.max(0, Integer.getInteger("bcc.realTerrainGraceTicks", 20));

    /**
     * If either bound is Integer.MIN_VALUE, the column's range is forgotten.
     */
    public static void onColumn(ClientLevel level, int cx, int cz, int minY, int maxY) {
        var grounds = GROUNDS.computeIfAbsent(level, key -> {
            Long2LongOpenHashMap map = new Long2LongOpenHashMap();
            map.defaultReturnValue(NO_GROUND);
            return map;
        });
        long key = ChunkPos.asLong(cx, cz);
        if (minY == Integer.MIN_VALUE || maxY == Integer.MIN_VALUE) {
            grounds.remove(key);
            return;
        }
        if (grounds.size() >= MAX_GROUNDS_REMEMBERED) {
            grounds.clear();
        }
        // The mask stops a negative maxY from sign-extending over minY. Worked example: minY -64
        // and maxY 80 pack to 0xFFFFFFC0_00000050.
        grounds.put(key, ((long) minY << 32) | (maxY & 0xFFFF_FFFFL));
    }

    /** Ground range min/max across every other column in the square, or
     *  {@code null} with none reported. */
    public static int @Nullable [] groundRange(ClientLevel level, int centerX, int centerZ, int chunkRadius) {
        Long2LongOpenHashMap map = GROUNDS.get(level);
        if (map == null || map.isEmpty()) {
            return null;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // The step of 2 samples every other column. Worked example: chunkRadius 2 reads offsets
        // -2, 0 and 2, which is 9 columns.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx += 2) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz += 2) {
                long packed = map.get(ChunkPos.asLong(centerX + dx, centerZ + dz));
                if (packed != NO_GROUND) {
                    min = Math.min(min, (int) (packed >> 32));
                    max = Math.max(max, (int) packed);
                }
            }
        }
        // min <= max holds only if at least one sampled column had a range.
        return min <= max ? new int[] {min, max} : null;
    }

    /** Highest reported ground top across the columns in the square, with
     *  {@code MIN_VALUE} when none are known. */
    public static int highestGround(ClientLevel level, int centerX, int centerZ, int chunkRadius) {
        Long2LongOpenHashMap map = GROUNDS.get(level);
        if (map == null || map.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        int best = Integer.MIN_VALUE;
        // Unlike groundRange, this visits every column in the square.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                long packed = map.get(ChunkPos.asLong(centerX + dx, centerZ + dz));
                if (packed != NO_GROUND) {
                    best = Math.max(best, (int) packed);
                }
            }
        }
        return best;
    }

    /**
     * Calls for any level other than the client's current one are ignored.
     */
    public static void tick(ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != level) {
            return;
        }
        if (!CubicDimensions.isCubic(level)) {
            radius = -1;
            sectorRadii = null;
            return;
        }
        if (ticks++ % INTERVAL_TICKS != 0) {
            return;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        int scanChunks = minecraft.options.getEffectiveRenderDistance();
        // Sectors are horizontal directions; outside the UP frame they mean
        // nothing, so no sectors are kept and the radius is the full view.
        Entity anchor = minecraft.player;
        // The cast relies on the player implementing GravityEntity.
        if (anchor != null && ((GravityEntity) anchor).bcc$frame() != CubeFrame.UP) {
            sectorRadii = null;
            radius = scanChunks * 16;
            return;
        }
        BccConfig config = BccConfig.get();
        // The band is in cubes: the smaller of the view and load distances.
        int vertical = Math.min(config.verticalViewDistance(), config.verticalLoadDistance());
        // Shifting floored block coordinates also gives correct chunk coordinates for negative
        // values.
        int cameraChunkX = Mth.floor(camera.x) >> 4;
        int cameraChunkZ = Mth.floor(camera.z) >> 4;
        int cameraCubeY = Mth.floor(camera.y) >> 4;

        Long2LongOpenHashMap grounds = GROUNDS.get(level);
        var complete = LAST_COMPLETE.computeIfAbsent(level, key -> {
            Long2LongOpenHashMap map = new Long2LongOpenHashMap();
            map.defaultReturnValue(NEVER);
            return map;
        });
        long now = ticks;
        int capRadius = scanChunks * 16;
        int[] sectors = new int[SECTORS];
        // Sectors start at the full render distance in blocks and are only ever lowered.
        Arrays.fill(sectors, capRadius);
        double degreesPerSector = 360.0 / SECTORS;
        // Only columns inside the horizontal view disc are scanned.
        for (int dz = -scanChunks; dz <= scanChunks; dz++) {
            for (int dx = -scanChunks; dx <= scanChunks; dx++) {
                // Worked example: with scanChunks 8, the column at dx 6 and dz 6 is skipped, since
                // 72 > 64.
                if (dx * dx + dz * dz > scanChunks * scanChunks) {
                    continue;
                }
                int cx = cameraChunkX + dx;
                int cz = cameraChunkZ + dz;
                // Distance to the column's nearest point and the sectors its
                // angular width covers.
                double gx = Mth.clamp(camera.x, cx << 4, (cx << 4) + 16) - camera.x;
                double gz = Mth.clamp(camera.z, cz << 4, (cz << 4) + 16) - camera.z;
                double distance = Math.sqrt(gx * gx + gz * gz);
                // atan2(-dx, dz) puts yaw 0 toward +Z and yaw 90 toward -X, the same convention
                // passed to radius(yaw, arc).
                double centerYaw = Math.toDegrees(Math.atan2(-(((cx << 4) + 8) - camera.x),
                        ((cz << 4) + 8) - camera.z));
                // Worked example: at distance 32 the half width is about 19.6 degrees, which gives
                // a span of (int) (39.2 / 10) + 2 = 5 sectors. The max avoids a near-zero
                // distance.
                double halfWidth = Math.toDegrees(Math.atan2(11.4, Math.max(1.0, distance)));
                int firstSector = sectorOf(centerYaw - halfWidth);
                // The +2 covers partial sectors at both ends. The cap stops a near column from
                // covering any sector twice.
                int sectorSpan = Math.min(SECTORS, (int) (2.0 * halfWidth / degreesPerSector) + 2);
                boolean anySectorCloser = false;
                // A column that cannot lower any of its sectors is skipped before the costlier
                // hasTerrain check.
                for (int i = 0; i < sectorSpan && !anySectorCloser; i++) {
                    anySectorCloser = distance < sectors[(firstSector + i) % SECTORS];
                }
                if (!anySectorCloser) {
                    continue;
                }
                long columnKey = ChunkPos.asLong(cx, cz);
                if (hasTerrain(level, grounds, cx, cz,
                        cameraCubeY - vertical, cameraCubeY + vertical)) {
                    // Recording this tick restarts the column's grace window.
                    complete.put(columnKey, now);
                    continue;
                } else {
                    // A column seen complete within the grace window does not cap yet.
                    long seen = complete.get(columnKey);
                    // The grace window is measured in counted ticks, so 20 ticks span about 7
                    // scans.
                    if (seen != NEVER && now - seen <= GRACE_TICKS) {
                        continue;
                    }
                }
                // The column's terrain is incomplete: cap its sectors at its distance.
                int columnDistance = (int) distance;
                for (int i = 0; i < sectorSpan; i++) {
                    int index = (firstSector + i) % SECTORS;
                    sectors[index] = Math.min(sectors[index], columnDistance);
                }
            }
        }
        int nearest = capRadius;
        for (int sectorRadius : sectors) {
            nearest = Math.min(nearest, sectorRadius);
        }
        sectorRadii = sectors;
        radius = nearest;
        // Pruning only drops entries older than the grace window. Those entries already act like
        // NEVER, so results do not change.
        if (complete.size() > 16_384) {
            complete.long2LongEntrySet().removeIf(entry -> now - entry.getLongValue() > GRACE_TICKS);
        }
    }

    /** Per level, the tick each column was last seen with complete terrain. */
    private static final Map<ClientLevel, Long2LongOpenHashMap> LAST_COMPLETE =
            new WeakHashMap<>();
    /**
     * ticks starts at 0, so a recorded tick never equals this sentinel.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /** True when the column's terrain within the cube band is known to be
     *  complete: its reported ground lies outside the band, or every loaded
     *  section down to the topmost non-empty one is present and settled. */
    private static boolean hasTerrain(ClientLevel level, Long2LongOpenHashMap grounds,
                                      int cx, int cz, int minCube, int maxCube) {
        // The column is not loaded here. A missing or non-cubic column counts as incomplete.
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null || !(((ICubicColumn) chunk).bcc$state()
                instanceof CubicColumnState state)) {
            return false;
        }
        // A reported ground range well outside the band leaves nothing to wait for.
        long ground = grounds == null ? NO_GROUND : grounds.get(ChunkPos.asLong(cx, cz));
        if (ground != NO_GROUND) {
            int groundMin = (int) (ground >> 32);
            int groundMax = (int) ground;
            // The band spans blocks minCube * 16 up to (maxCube + 1) * 16. Worked example: cubes
            // -4..12 give blocks -64..208, so a ground max of 0 (plus 64) is still inside.
            if (groundMax + GROUND_MARGIN < minCube << 4
                    || groundMin - GROUND_MARGIN >= (maxCube + 1) << 4) {
                return true;
            }
        }
        // The band is clamped to the section indices the column actually holds.
        int bottom = Math.max(0, state.indexOfSectionY(minCube));
        int top = Math.min(state.sectionCount() - 1, state.indexOfSectionY(maxCube));
        boolean aboveHasData = true;
        boolean complete = true;
        // The scan goes top down. The first section that has data and is not all air decides the
        // result.
        for (int index = top; index >= bottom; index--) {
            boolean hasData = state.hasData(index);
            if (hasData && !chunk.getSection(index).hasOnlyAir()) {
                // The topmost terrain counts only with the section above known
                // and the cube neither settling nor waiting for light.
                int cubeY = state.sectionYOfIndex(index);
                return aboveHasData && !ClientCubeGate.isSettling(level, cx, cubeY, cz)
                        && !ClientCubeHandler.isLightPending(level, cx, cubeY, cz);
            }
            // For the top of the band, the section above is taken as known.
            aboveHasData = hasData;
            complete &= hasData;
        }
        // If the band has no terrain, it is complete only when every section in it has data.
        return complete;
    }
}
