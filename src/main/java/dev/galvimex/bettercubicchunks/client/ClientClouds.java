package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * The cloud deck's height in cubic dimensions.
 *
 * <p>The deck is lifted to {@link #ABOVE_GROUND} blocks over the highest loaded ground around the
 * camera, never below its vanilla height. On globe dimensions the lift is capped at a ceiling
 * derived from a real-world cloud altitude. The result is eased over time, so jumps in the
 * target do not move the deck in one frame.
 */
public final class ClientClouds {
    /** Clearance of the deck above the highest nearby ground. */
    public static final int ABOVE_GROUND = 128;
    /**
     * Ground is sampled within 16 chunks of the camera's chunk, and re-sampled at most every
     * GROUND_INTERVAL_TICKS.
     */
    private static final int GROUND_RADIUS_CHUNKS = 16;
    private static final int GROUND_INTERVAL_TICKS = 10;
    /** Settle time for the easing. */
    private static final float EASE_SECONDS = 4f;
    /** Highest real altitude, in metres above sea level, the deck is lifted to. */
    private static final double CLOUD_CEILING_METRES = 12000.0;

    /** Blocks the deck stays below that ceiling. */
    private static final int UNDER_CEILING = 222;

    private static final double EARTH_RADIUS_METRES = 6_371_000.0;

    private static ClientLevel groundLevel;
    private static long groundTick = Long.MIN_VALUE;
    private static int highestGround = Integer.MIN_VALUE;
    private static ClientLevel easedLevel;
    private static float eased = Float.NaN;
    private static long easedNanos;

    private ClientClouds() {}

    /**
     * The cloud layer's Y for this frame: the vanilla height lifted above nearby ground and
     * eased. Left untouched outside cubic dimensions, for other effects than the current level's,
     * and off the client thread.
     *
     * @param vanilla the deck's own Y; NaN (no deck this dimension) passes through untouched
     */
    public static float height(DimensionSpecialEffects effects, float vanilla) {
        if (Float.isNaN(vanilla)) {
            return vanilla;
        }
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // The cached ground and eased values are static and only updated from the client thread.
        if (level == null || level.effects() != effects
                || !client.isSameThread() || !CubicDimensions.isCubic(level)) {
            return vanilla;
        }
        Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
        int chunkX = SectionPos.blockToSectionCoord(camera.x);
        int chunkZ = SectionPos.blockToSectionCoord(camera.z);
        int ground = highestGroundAround(level, chunkX, chunkZ);
        // Integer.MIN_VALUE means no ground was found, so the deck stays at vanilla height. For
        // example, vanilla 192 with ground at 300 gives 428.
        float target = ground == Integer.MIN_VALUE ? vanilla : Math.max(vanilla, ground + ABOVE_GROUND);
        // cap the lift at the real-altitude ceiling on globe dimensions
        double globeRadius = ClientCubicState.globeRadius(level.dimension());
        // Only a radius above 1 is capped, which also keeps the division below well defined.
        if (globeRadius > 1) {
            // the vertical scale is the horizontal one compressed by its cube root
            double metresPerBlock = EARTH_RADIUS_METRES / globeRadius;
            // Example: a radius of 6371 gives 1000 m per block across, cbrt 10, so 100 m per block
            // up. The ceiling is then sea level + 120 - 222. At 1 m per block or less, nothing is
            // compressed.
            double metresPerBlockUp = metresPerBlock / (metresPerBlock <= 1 ? 1 : Math.cbrt(metresPerBlock));
            float ceiling = (float) (level.getSeaLevel() + CLOUD_CEILING_METRES / metresPerBlockUp) - UNDER_CEILING;
            // The ceiling can lower the lift but never puts the deck below its vanilla height.
            target = Math.min(target, Math.max(vanilla, ceiling));
        }
        long now = System.nanoTime();
        // NaN means nothing has been eased yet.
        if (level != easedLevel || Float.isNaN(eased)) {
            // the first frame in a level adopts the target outright
            easedLevel = level;
            eased = target;
        } else {
            // dt is capped at 0.25 s, so one long frame moves the deck at most about 6% of the way
            // with the 4 s easing.
            float dt = Math.min(0.25f, (now - easedNanos) / 1e9f);
            eased += (target - eased) * (1 - (float) Math.exp(-dt / EASE_SECONDS));
            // snap instead of easing forever
            if (Math.abs(target - eased) < 0.01f) {
                eased = target;
            }
        }
        easedNanos = now;
        return eased;
    }

    private static int highestGroundAround(ClientLevel level, int chunkX, int chunkZ) {
        long tick = level.getGameTime();
        // Refreshes on a level change, every 10 game ticks, or when game time moves backwards.
        if (level != groundLevel || tick < groundTick || tick - groundTick >= GROUND_INTERVAL_TICKS) {
            groundLevel = level;
            groundTick = tick;
            highestGround = ClientRealTerrain.highestGround(level, chunkX, chunkZ, GROUND_RADIUS_CHUNKS);
        }
        return highestGround;
    }
}
