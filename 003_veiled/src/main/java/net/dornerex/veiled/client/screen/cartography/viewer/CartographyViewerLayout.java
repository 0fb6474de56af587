package net.dornerex.veiled.client.screen.cartography.viewer;

import net.dornerex.veiled.client.screen.widgets.UiRect;

/**
 * Regions of the map viewer. The window holds a 30 px button band at top and bottom; the paper
 * lies between them, and the map viewport sits in the paper below the title and breadcrumb lines.
 * The optional sidebar (page list or destinations) runs down the left side between the bands.
 *
 * @param pages null without a sidebar
 */
record CartographyViewerLayout(UiRect window, UiRect pages, UiRect paper, UiRect viewport) {
    private static final int BAND = 30;
    private static final int INSET = 8;
    /** Title and breadcrumb lines take the paper's top 36 px. */
    private static final int HEADER = 36;
    private static final int SIDEBAR = 160;
    private static final int MIN_WIDTH = 320;
    private static final int MIN_HEIGHT = 200;

    /**
     * A window centred on the screen, sized so its viewport has the page's proportions but never
     * below a usable minimum. height is the screen height less the 60 px kept free around it.
     */
    static CartographyViewerLayout compute(int width, int height, int pageWidth, int pageHeight, boolean sidebar) {
        int side = sidebar ? sidebarWidth(width) : 0;
        // Horizontal chrome: window and paper insets on both sides, plus the sidebar and its gap.
        int chromeX = 4 * INSET + (sidebar ? side + INSET : 0);
        int chromeY = 2 * BAND + HEADER + INSET;
        int availableWidth = Math.max(1, width - chromeX);
        int availableHeight = Math.max(1, height - chromeY);
        double scale = Math.min(availableWidth / (double) Math.max(1, pageWidth),
                availableHeight / (double) Math.max(1, pageHeight));
        int windowWidth = Math.min(width, Math.max(MIN_WIDTH, (int) (pageWidth * scale) + chromeX));
        int windowHeight = Math.min(height, Math.max(MIN_HEIGHT, (int) (pageHeight * scale) + chromeY));
        int left = (width - windowWidth) / 2;
        // The 60 px kept free are split above and below the window.
        int top = BAND + (height - windowHeight) / 2;
        return layout(new UiRect(left, top, left + windowWidth, top + windowHeight), side, false);
    }

    /** Fills a host body; the paper then also spans the sidebar, which is drawn over it. */
    static CartographyViewerLayout computeInBody(int width, int height, boolean sidebar) {
        return layout(new UiRect(0, 0, width, height), sidebar ? sidebarWidth(width) : 0, true);
    }

    private static int sidebarWidth(int width) {
        return Math.min(SIDEBAR, width / 3);
    }

    private static CartographyViewerLayout layout(UiRect window, int side, boolean underlay) {
        int top = window.top() + BAND;
        int bottom = Math.max(top, window.bottom() - BAND);
        int left = window.left() + INSET;
        int right = Math.max(left, window.right() - INSET);
        UiRect pages = side == 0 ? null : new UiRect(left, top, Math.min(right, left + side), bottom);
        int paperLeft = pages == null || underlay ? left : Math.min(right, pages.right() + INSET);
        UiRect paper = new UiRect(paperLeft, top, right, bottom);
        int viewportLeft = Math.min(right, (pages == null ? paperLeft : Math.max(paperLeft, pages.right())) + INSET);
        int viewportTop = Math.min(bottom, top + HEADER);
        UiRect viewport = new UiRect(viewportLeft, viewportTop,
                Math.max(viewportLeft, right - INSET), Math.max(viewportTop, bottom - INSET));
        return new CartographyViewerLayout(window, pages, paper, viewport);
    }
}
