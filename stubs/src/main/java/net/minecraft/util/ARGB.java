// Stand-in for Minecraft's ARGB (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util;

/** Channels of a packed 0xAARRGGBB colour. */
public final class ARGB {
    private ARGB() {
    }

    public static int red(int color) { return color >> 16 & 0xFF; }
    public static int green(int color) { return color >> 8 & 0xFF; }
    public static int blue(int color) { return color & 0xFF; }
}
