/*
 * Simulates a fill flash on packed RGB pixels. Dark tones are lifted toward a shadow limit in
 * linear light, and every channel is scaled by the same factor so hue ratios are kept.
 */
package net.dornerex.veiled.client.item;

public final class CameraFlashEffect {
    private static final double SHADOW_LIMIT = 0.58;
    private static final double FILL_STRENGTH = 0.68;

    private CameraFlashEffect() {
    }

    public static void illuminateInPlace(final int[] pixels) {
        for (int index = 0; index < pixels.length; index++) pixels[index] = illuminate(pixels[index]);
    }

    public static int illuminate(final int rgb) {
        double red = toLinear(rgb >>> 16 & 0xff);
        double green = toLinear(rgb >>> 8 & 0xff);
        double blue = toLinear(rgb & 0xff);
        final double luminance = 0.2126 * red + 0.7152 * green + 0.0722 * blue;
        // Pixels at or above the limit pass through with only the alpha byte dropped; every result
        // has the form 0x00RRGGBB.
        if (luminance >= SHADOW_LIMIT) return rgb & 0x00ffffff;

        final double lowLight = 1 - luminance / SHADOW_LIMIT;
        // The fill fades out as luminance nears the limit. At luminance 0.29, lowLight is 0.5 and
        // fill is 0.29 × 0.68 × 0.5 ≈ 0.099, giving about 0.389.
        final double fill = (SHADOW_LIMIT - luminance) * FILL_STRENGTH * lowLight;
        final double exposedLuminance = Math.min(SHADOW_LIMIT, luminance + fill);
        final double scale = luminance > 0.000001 ? exposedLuminance / luminance : 0;
        // Near-black pixels have no hue to scale, so they become neutral grey at 0.58 × 0.68 ≈
        // 0.394.
        if (luminance <= 0.000001) red = green = blue = exposedLuminance;
        else {
            red *= scale;
            green *= scale;
            blue *= scale;
        }
        return toSrgb(red) << 16 | toSrgb(green) << 8 | toSrgb(blue);
    }

    private static double toLinear(final int channel) {
        final double normalized = channel / 255.0;
        return normalized <= 0.04045 ? normalized / 12.92 : Math.pow((normalized + 0.055) / 1.055, 2.4);
    }

    private static int toSrgb(final double normalized) {
        final double encoded = normalized <= 0.0031308 ? normalized * 12.92
                : 1.055 * Math.pow(normalized, 1 / 2.4) - 0.055;
        // Scaled channels can exceed 1 in linear light; the clamp saturates them at 255.
        return (int) Math.round(Math.clamp(encoded, 0, 1) * 255);
    }
}
