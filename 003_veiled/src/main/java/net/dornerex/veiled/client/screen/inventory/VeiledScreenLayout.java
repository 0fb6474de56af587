/*
 * Works out where the inventory screen's parts go for a given window size: the book-and-letters
 * button, the action rail, the role picker column and the diagram viewport. It also decides
 * whether a point should reach the diagram.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.diagram.DiagramViewport;
import net.dornerex.veiled.client.screen.widgets.UiRect;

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
    private static final int LEFT_UTILITY_WIDTH = ROLE_PICKER_WIDTH;
    private static final int ROLE_PICKER_GAP = 8;

    static VeiledScreenLayout calculate(int width, int height, boolean rolePickerOpen) {
        return calculate(width, height, rolePickerOpen, false);
    }

    static VeiledScreenLayout calculate(int width, int height, boolean rolePickerOpen, boolean actionActive) {
        UiRect bookAndLetters = bookButton(width);
        int expandedLeft = MARGIN + LEFT_UTILITY_WIDTH + ROLE_PICKER_GAP;
        // expandedLeft is 165, so the layout is compact when the width is under 490. At 480 the
        // middle strip would be 150, which is below 160.
        boolean compact = width - expandedLeft * 2 < 160;
        // The compact rail is a fixed strip 72 wide and 20 high. Otherwise the rail is 149 wide
        // and reaches down to just above the hotbar chrome.
        UiRect actionRail = new UiRect(
                MARGIN, 52, MARGIN + (compact ? 72 : 149),
                compact ? 72 : HotbarLayout.chromeTop(height) - MARGIN);
        int pickerLeft = width - MARGIN - ROLE_PICKER_WIDTH;
        UiRect picker = new UiRect(pickerLeft, HEADER_BOTTOM, width - MARGIN, height - HEADER_BOTTOM);
        int safeLeft = compact
                ? MARGIN
                : expandedLeft;
        // The inset is capped below half the window, so width - left stays larger than left. At
        // width 10 the cap is 4.
        int left = Math.min(safeLeft, Math.max(0, width / 2 - 1));
        int top = Math.min(HEADER_BOTTOM, Math.max(0, height / 2 - 1));
        return new VeiledScreenLayout(
                bookAndLetters,
                actionRail,
                picker,
                new DiagramViewport(left, top, width - left, height - top),
                compact,
                rolePickerOpen);
    }

    private static UiRect bookButton(int width) {
        int leftAreaWidth = width / 2 - MARGIN;
        // Centers the button between the margin and the midline. At width 400, leftAreaWidth is
        // 192 and x is 80.
        int x = MARGIN + (leftAreaWidth - BOOK_BUTTON_WIDTH) / 2;
        return new UiRect(x, 8, x + BOOK_BUTTON_WIDTH, 8 + BOOK_BUTTON_HEIGHT);
    }

    /**
     * Points over the action rail, or over the role picker while it is open, do not reach the
     * diagram.
     */
    boolean isDiagramInteractionPoint(double x, double y) {
        return diagram.contains(x, y)
                && !actionRail.contains(x, y)
                && (!rolePickerOpen || !rolePicker.contains(x, y));
    }
}
