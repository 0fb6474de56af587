/*
 * Splits the editor screen into header, tab strip, content and footer bands, each inset 8 pixels
 * from the sides.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import net.dornerex.veiled.client.screen.widgets.UiRect;

/** Immutable responsive rectangles for the map editor viewport. */
record MapEditorLayout(UiRect header,
        UiRect tabs,
        UiRect content,
        UiRect footer) {
    static MapEditorLayout calculate(int width, int height) {
        int columns = width < 480 ? 4 : MapEditorTab.values().length;
        // Rows are tabs divided by columns, rounded up; screens narrower than 480 wrap tabs four
        // per row, and each row adds 24 pixels.
        int tabHeight = 42 + (MapEditorTab.values().length + columns - 1) / columns * 24;
        return new MapEditorLayout(
                new UiRect(8, 8, width - 8, 42),
                new UiRect(8, 42, width - 8, tabHeight),
                new UiRect(8, tabHeight + 4, width - 8,
                        height - 40),
                new UiRect(8, height - 36, width - 8,
                        height - 4));
    }
}
