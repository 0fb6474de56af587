package net.dornerex.veiled.client.screen;

/**
 * Shared setup geometry: a centred content column at most 340px wide, keeping 12px on each side.
 */
final class SetupLayout {
    private SetupLayout() {}

    static int contentWidth(int screenWidth) {
        return Math.max(1, Math.min(340, screenWidth - 24));
    }

    static int left(int screenWidth) {
        return (screenWidth - contentWidth(screenWidth)) / 2;
    }

    static int right(int screenWidth) {
        return left(screenWidth) + contentWidth(screenWidth);
    }

    static int footerY(int screenHeight) {
        return screenHeight - 30;
    }

    /**
     * The scroll viewport ends 12px above the footer button row.
     */
    static int viewportBottom(int screenHeight) {
        return screenHeight - 42;
    }
}
