package dev.galvimex.bettercubicchunks.client;

import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;

/**
 * How much sky the camera has over it: near {@code 0} deep underground, near {@code 1} once the
 * camera has daylight overhead, eased over time. Always {@code 1} outside cubic dimensions with
 * sky light.
 */
public final class CaveSky {
    /** Sky light at or above which the factor is {@code 1}. */
    private static final float FULL_AT_SKY_LIGHT = 11f;
    /** Sky light at or below which the factor is {@code 0}. */
    private static final float DARK_AT_SKY_LIGHT = 1f;
    /** Seconds to ~63% towards a new target. */
    private static final float EASE_SECONDS = 0.35f;

    /**
     * Volatile so that threads other than the one calling update() see the latest factor.
     */
    private static volatile float factor = 1f;
    private static long lastNanos;
    private static ClientLevel lastLevel;

    private CaveSky() {}

    /** The eased blend factor. */
    public static float factor() {
        return factor;
    }

    /** Samples the sky light at the camera, only in a cubic dimension with sky light, and eases towards it. */
    public static void update(ClientLevel level, Camera camera) {
        float target = 1f;
        if (CubicDimensions.isCubic(level) && level.dimensionType().hasSkyLight()) {
            BlockPos eye = BlockPos.containing(camera.getPosition());
            int sky = level.getBrightness(LightLayer.SKY, eye);
            // Maps sky light linearly from 1 to 11. Sky 1 or below gives 0, sky 6 gives (6-1)/10 =
            // 0.5, and sky 11 or above gives 1.
            target = Mth.clamp((sky - DARK_AT_SKY_LIGHT)
                    / (FULL_AT_SKY_LIGHT - DARK_AT_SKY_LIGHT), 0f, 1f);
        }

        long now = System.nanoTime();
        // Also true on the first call, since lastLevel starts null.
        if (level != lastLevel) {
            // on entering a level, take the first reading outright instead of easing from the old one
            lastLevel = level;
            lastNanos = now;
            factor = target;
            return;
        }
        // dt is capped at 0.25 s, so a long gap between frames moves the factor at most 1 -
        // e^(-0.25/0.35), about 51%, towards the target.
        float dt = Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        // The exponential blend is independent of frame rate. After EASE_SECONDS of frames the
        // factor has covered about 63% of the distance.
        float blend = 1f - (float) Math.exp(-dt / EASE_SECONDS);
        float next = factor + (target - factor) * blend;
        // snap instead of easing forever
        factor = Math.abs(target - next) < 0.002f ? target : next;
    }
}
