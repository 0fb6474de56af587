/*
 * Static lens maths for a 36 mm-wide sensor: horizontal and vertical field of view from a focal
 * length, plus a crop factor relative to 28 mm. Non-finite or non-positive focal lengths and
 * non-positive frame sizes throw IllegalArgumentException.
 */
package net.dornerex.veiled.client.item;

/** Deterministic rectilinear still camera model. */
public final class CameraCaptureRenderer {
    private static final double SENSOR_WIDTH_MM = 36.0D;

    private CameraCaptureRenderer() {
    }

    public static double cropFactor(double focalLengthMm) {
        if (!Double.isFinite(focalLengthMm) || focalLengthMm <= 0.0D) {
            throw new IllegalArgumentException("Invalid focal length");
        }
        // A 56 mm lens gives 2.0.
        return focalLengthMm / 28.0D;
    }

    public static double horizontalFovDegrees(double focalLengthMm) {
        if (!Double.isFinite(focalLengthMm) || focalLengthMm <= 0.0D) {
            throw new IllegalArgumentException("Invalid focal length");
        }
        // At 36 mm this is twice atan(0.5), about 53.1 degrees.
        return Math.toDegrees(2.0D * Math.atan(SENSOR_WIDTH_MM / (2.0D * focalLengthMm)));
    }

    public static double verticalFovDegrees(double focalLengthMm, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid capture dimensions");
        }
        final double horizontal = Math.toRadians(horizontalFovDegrees(focalLengthMm));
        // Scales the half-angle tangent by the frame's height over its width, so a 16:9 frame
        // multiplies it by 9/16.
        final double vertical = 2.0D * Math.atan(Math.tan(horizontal / 2.0D) * height / width);
        return Math.toDegrees(vertical);
    }
}
