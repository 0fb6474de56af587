/*
 * Splits a screen into seven bands: header, navigation, utilities, body, status, actions and
 * voice. Every boundary is clamped to the height, and the lower bands never rise above the
 * utilities' bottom, so on a short screen the body, status and actions shrink to zero height
 * instead of overlapping. The shorter overloads default to no host controls, one utility row, an
 * actions row and no side rail.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.client.screen.widgets.UiRect;

record RoomLayout(
        UiRect header,
        UiRect navigation,
        UiRect utilities,
        UiRect body,
        UiRect status,
        UiRect actions,
        UiRect voice
) {
    static RoomLayout measure(int width, int height) {
        return measure(width, height, false);
    }

    static RoomLayout measure(int width, int height, boolean hostControls) {
        return measure(width, height, hostControls, 1, true);
    }

    static RoomLayout measure(int width, int height, boolean hostControls, int utilityRows, boolean matchActions) {
        return measure(width, height, hostControls, utilityRows, matchActions, 0);
    }

    /**
     * Example with width 400, height 300 and defaults: header ends at 44, navigation at 68,
     * utilities at 92, voice starts at 276, actions at 252, status at 236, so the body spans 92 to
     * 236. With railWidth 120 there is no navigation row, so utilities end at 68, navigation
     * becomes the left 120 columns from 68 to 236, and the body starts at x 120.
     */
    static RoomLayout measure(int width, int height, boolean hostControls, int utilityRows, boolean matchActions,
                              int railWidth) {
        int w = Math.max(0, width);
        int h = Math.max(0, height);
        int headerBottom = Math.min(h, 44 + (hostControls ? 24 : 0));
        // The navigation row only takes space when there is no side rail.
        int navBottom = Math.min(h, headerBottom + (railWidth == 0 ? 24 : 0));
        int utilityBottom = Math.min(h, navBottom + utilityRows * 24);
        // Voice takes the bottom 24 rows, actions the 24 above it (none when matchActions is
        // false), and status the 16 above that.
        int voiceTop = Math.max(utilityBottom, h - 24);
        int actionsTop = Math.max(utilityBottom, voiceTop - (matchActions ? 24 : 0));
        int statusTop = Math.max(utilityBottom, actionsTop - 16);
        UiRect navigation = railWidth == 0
                ? new UiRect(0, headerBottom, w, navBottom)
                : new UiRect(0, utilityBottom, railWidth, statusTop);
        return new RoomLayout(
                new UiRect(0, 0, w, headerBottom),
                navigation,
                new UiRect(0, navBottom, w, utilityBottom),
                new UiRect(railWidth, utilityBottom, w, statusTop),
                new UiRect(0, statusTop, w, actionsTop),
                new UiRect(0, actionsTop, w, voiceTop), new UiRect(0, voiceTop, w, h)
        );
    }
}
