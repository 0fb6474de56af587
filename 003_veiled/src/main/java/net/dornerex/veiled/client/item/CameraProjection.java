/*
 * Geometry helpers for the camera item. One method adjusts the game's vertical field of view for a
 * focal length. The other two compute centred rectangles with an output aspect ratio, either cut
 * from a source image or fitted inside a viewport.
 */
package net.dornerex.veiled.client.item;

/** Pure camera geometry helpers. */
public final class CameraProjection {
    public record Rectangle(int x, int y, int width, int height) {
    }

    private CameraProjection() {
    }

    /** Scales the game field of view by the lens field relative to a 28 mm baseline. */
    public static float focalFov(float vanillaFov, double focalLengthMm) {
        if (!Float.isFinite(vanillaFov) || vanillaFov <= 0.0F || vanillaFov >= 180.0F) {
            throw new IllegalArgumentException("Invalid game field of view");
        }
        // Both half-angles come from the 36 mm sensor, so the tangent ratio reduces to 28 divided
        // by the focal length. For example, a 70-degree view at 56 mm becomes about 38.6 degrees.
        // An invalid focal length throws from horizontalFovDegrees.
        final double baseline = Math.toRadians(CameraCaptureRenderer.horizontalFovDegrees(28.0D)) / 2.0D;
        final double target = Math.toRadians(CameraCaptureRenderer.horizontalFovDegrees(focalLengthMm)) / 2.0D;
        final double halfVertical = Math.toRadians(vanillaFov) / 2.0D;
        return (float) Math.toDegrees(2.0D * Math.atan(Math.tan(halfVertical) * Math.tan(target) / Math.tan(baseline)));
    }

    public static Rectangle centeredCrop(int sourceWidth, int sourceHeight, int outputWidth, int outputHeight) {
        requireDimensions(sourceWidth, sourceHeight);
        requireDimensions(outputWidth, outputHeight);
        final double outputAspect = outputWidth / (double) outputHeight;
        // Takes the largest floored region with the output aspect. A 1920x1080 source cropped to
        // 1:1 yields 1080x1080 at x 420.
        int width = Math.min(sourceWidth, (int) Math.floor(sourceHeight * outputAspect));
        int height = Math.min(sourceHeight, (int) Math.floor(sourceWidth / outputAspect));
        return new Rectangle((sourceWidth - width) / 2, (sourceHeight - height) / 2, width, height);
    }

    /** Fits the output aspect ratio centred inside the viewport. */
    public static Rectangle centeredFrame(int viewportWidth, int viewportHeight, int outputWidth, int outputHeight) {
        requireDimensions(viewportWidth, viewportHeight);
        requireDimensions(outputWidth, outputHeight);
        final double outputAspect = outputWidth / (double) outputHeight;
        int width = viewportWidth;
        // Fills the viewport width first and falls back to full height when that is too tall. A
        // 1920x1080 viewport with 4:3 output becomes 1440x1080 at x 240.
        int height = (int) (width / outputAspect);
        if (height > viewportHeight) {
            height = viewportHeight;
            width = (int) (height * outputAspect);
        }
        return new Rectangle((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height);
    }

    private static void requireDimensions(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
    }
}
