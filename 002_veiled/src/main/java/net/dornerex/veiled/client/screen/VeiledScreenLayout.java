/*
 * Computes the screen rectangles of the Veiled view from the window size: a book button centred in
 * the left half, an action rail on the left, a role picker on the right and the diagram viewport.
 * A compact mode shrinks the rail and the diagram's left inset when the window is too narrow for
 * utility columns on both sides. isDiagramInteractionPoint then uses these rectangles to decide
 * whether a pointer position belongs to the diagram.
 */
package net.dornerex.veiled.client.screen;

/** Content rectangles of the Veiled screen. */
record VeiledScreenLayout(
        UiRect bookAndLettersButton,
        UiRect actionRail,
        UiRect rolePicker,
        DiagramViewport diagram,
        boolean compact,
        boolean rolePickerOpen) {
    private static final int MARGIN = 8;
    private static final int HEADER_BOTTOM = 48;
    private static final int BOOK_BUTTON_WIDTH = 48;
    private static final int BOOK_BUTTON_HEIGHT = 32;
    private static final int ROLE_PICKER_WIDTH = 149;
    private static final int LEFT_UTILITY_WIDTH = 149;
    private static final int ROLE_PICKER_GAP = 8;

    static VeiledScreenLayout calculate(int width, int height, boolean rolePickerOpen) {
        return calculate(width, height, rolePickerOpen, false);
    }

    static VeiledScreenLayout calculate(int width, int height, boolean rolePickerOpen,
                                        boolean actionActive) {
        UiRect bookAndLetters = bookButton(width);

        int expandedLeft = MARGIN + LEFT_UTILITY_WIDTH + ROLE_PICKER_GAP;
        // expandedLeft is 165, so compact is chosen when fewer than 160 pixels remain between two
        // such columns: width 400 leaves 70 (compact), width 500 leaves 170 (not compact).
        boolean compact = width - expandedLeft * 2 < 160;
        int actionWidth = compact ? 72 : LEFT_UTILITY_WIDTH;
        // As with the role picker, the last two rectangle values are the right and bottom edges,
        // so a compact rail spans y 52 to 72.
        int actionHeight = compact ? 72 : HotbarLayout.chromeTop(height) - MARGIN;
        UiRect actionRail = new UiRect(MARGIN, 52, MARGIN + actionWidth, actionHeight);

        int pickerLeft = width - MARGIN - ROLE_PICKER_WIDTH;
        UiRect rolePicker = new UiRect(
                pickerLeft, HEADER_BOTTOM, width - MARGIN, height - HEADER_BOTTOM);

        // Left is capped at width / 2 - 1, which keeps width - left above left even on tiny
        // windows. For example, width 10 in compact mode gives min(8, 4) = 4.
        int left = Math.min(compact ? MARGIN : expandedLeft, Math.max(0, width / 2 - 1));
        int top = Math.min(HEADER_BOTTOM, Math.max(0, height / 2 - 1));
        return new VeiledScreenLayout(
                bookAndLetters, actionRail, rolePicker,
                new DiagramViewport(left, top, width - left, height - top),
                compact, rolePickerOpen);
    }

    /**
     * Centres the button in the left half after the margin. For example, width 400 gives
     * leftAreaWidth 192 and left 8 + 72 = 80.
     */
    private static UiRect bookButton(int width) {
        int leftAreaWidth = width / 2 - MARGIN;
        int left = MARGIN + (leftAreaWidth - BOOK_BUTTON_WIDTH) / 2;
        return new UiRect(
                left, MARGIN, left + BOOK_BUTTON_WIDTH, MARGIN + BOOK_BUTTON_HEIGHT);
    }

    /**
     * The rail always masks the diagram, but the picker masks it only while open.
     */
    boolean isDiagramInteractionPoint(double x, double y) {
        return diagram.contains(x, y)
                && !actionRail.contains(x, y)
                && (!rolePickerOpen || !rolePicker.contains(x, y));
    }
}
