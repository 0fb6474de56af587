/*
 * Shared horizontal column and vertical band positions for setup screens, all derived from the
 * current screen size.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

public final class SetupLayout {
    private SetupLayout() {}

    public static int contentWidth(int screenWidth) {
        // The column is at most 340 wide with 12 pixels on each side. For example, a screen 200
        // wide gives width 176, left 12 and right 188.
        return Math.max(1, Math.min(340, screenWidth - 24));
    }

    public static int left(int screenWidth) {
        return (screenWidth - contentWidth(screenWidth)) / 2;
    }

    public static int right(int screenWidth) {
        return left(screenWidth) + contentWidth(screenWidth);
    }

    public static int footerY(int screenHeight) {
        return screenHeight - 30;
    }

    public static int viewportBottom(int screenHeight) {
        return screenHeight - 42;
    }
}
