package dev.galvimex.bettercubicchunks.cube;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * The world's gravity field: the position → {@link CubeFrame} map and the gravity direction.
 *
 * <p>{@link GravityMode#SIX_FACES} pulls straight down each face's normal. {@link GravityMode#CENTRAL}
 * keeps that inside the gravity cylinder and blends toward the world centre outside it; with rounded
 * edges the direction points toward the nearest point of the inner block instead.
 */
public final class GravityField {

    private final GravityMode mode;
    private final double solidHalf;
    private final double cylinder;
    private final double edgeRadius;

    public GravityField(CubeWorldSettings settings) {
        this.mode = settings.gravity();
        this.solidHalf = settings.solidHalf();
        // Kept at least one block under solidHalf so the ramp's denominator in blend() is never
        // zero or negative, even at 100%.
        this.cylinder = Math.min(settings.gravityCylinderRadius(), solidHalf - 1.0);
        this.edgeRadius = settings.edgeRadius();
    }

    /** Central gravity on a land block whose corners are rounded. */
    private boolean rounded() {
        return mode == GravityMode.CENTRAL && edgeRadius > 0.0;
    }

    public GravityMode mode() {
        return mode;
    }

    /** The cube that owns this position — the same in both modes. */
    public CubeFrame frame(double x, double y, double z) {
        return CubeFrame.of(x, y, z);
    }

    /**
     * Blend weight toward the radial field at a world position, in {@code [0, 1]}. 0 inside the base
     * cylinder and everywhere under {@link GravityMode#SIX_FACES}; 1 from {@link #solidHalf} outward.
     */
    public double blend(double x, double y, double z) {
        if (mode == GravityMode.SIX_FACES) return 0.0;
        // With rounded edges the weight follows the tilt; the cylinder percent is not used there.
        if (rounded()) return Math.min(1.0, tiltDegrees(x, y, z) / 45.0);
        CubeFrame frame = CubeFrame.of(x, y, z);
        // r is the distance from the face's normal axis. E.g. (300, 50, 80) in EAST has local X
        // -50 and local Z 80, so r ≈ 94.
        double r = Math.sqrt(frame.toLocalX(x, y, z) * frame.toLocalX(x, y, z)
                + frame.toLocalZ(x, y, z) * frame.toLocalZ(x, y, z));
        if (r <= cylinder) return 0.0;
        // E.g. cylinder 100, solidHalf 250 and r 175 → 0.5.
        double t = (r - cylinder) / (solidHalf - cylinder);
        return t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
    }

    /**
     * The unit gravity direction at a world position. Inside the cylinder it is the face's own "down";
     * outside, a linear blend between it and the unit vector toward the world centre, normalised.
     */
    public Vec3 direction(double x, double y, double z) {
        CubeFrame frame = CubeFrame.of(x, y, z);
        Vec3 faceDown = frame.up().scale(-1);
        // This branch never calls blend(). In rounded mode blend() calls tiltDegrees(), which
        // calls this method, so calling it here would recurse without end.
        if (rounded()) {
            double inner = solidHalf - edgeRadius;
            // Each offset is from the nearest point of the inner box. Above a face, within ±inner
            // on the other two axes, only one offset is non-zero, giving plain face down. Inside
            // the box all are zero and face down is used.
            double dx = x - Math.max(-inner, Math.min(inner, x));
            double dy = y - Math.max(-inner, Math.min(inner, y));
            double dz = z - Math.max(-inner, Math.min(inner, z));
            double norm = Math.sqrt(dx * dx + dy * dy + dz * dz);
            return norm < 1.0e-6 ? faceDown : new Vec3(-dx / norm, -dy / norm, -dz / norm);
        }
        double w = blend(x, y, z);
        if (w <= 0.0) return faceDown;
        double norm = Math.sqrt(x * x + y * y + z * z);
        if (norm < 1.0e-6) return faceDown; // the centre itself is the degenerate point
        Vec3 radial = new Vec3(-x / norm, -y / norm, -z / norm);
        Vec3 mixed = faceDown.scale(1.0 - w).add(radial.scale(w));
        double mixedNorm = mixed.length();
        return mixedNorm < 1.0e-6 ? faceDown : mixed.scale(1.0 / mixedNorm);
    }

    /** Angle between gravity and the cube frame's down, in degrees. */
    public double tiltDegrees(double x, double y, double z) {
        CubeFrame frame = CubeFrame.of(x, y, z);
        Vec3 g = direction(x, y, z);
        double cos = -g.dot(frame.up());
        // Clamped because rounding can push the dot product just past ±1, where acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /** One-line field report. */
    public String describe(double x, double y, double z) {
        Vec3 g = direction(x, y, z);
        // Locale.ROOT keeps the decimal point a '.'.
        return String.format(Locale.ROOT, "tilt %.1f deg, down (%.2f %.2f %.2f)",
                tiltDegrees(x, y, z), g.x, g.y, g.z);
    }
}
