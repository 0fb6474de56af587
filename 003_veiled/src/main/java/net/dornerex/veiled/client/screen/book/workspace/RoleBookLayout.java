/*
 * Computes the rectangles of a two-page book on the left half of the screen and of a letter area
 * on the right half. The two entry points differ only in where the bottom edge comes from and in
 * whether the page inset keeps room for markers. Both funnel into calculateWithBottom, which fits
 * a 4:3 book into the free space and centres it. It then derives the pages, the text bodies and
 * the letter area from that book. Layout.navigation later places the page buttons in the bottom
 * corners of a page.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.inventory.HotbarInventoryScreen;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.world.entity.HumanoidArm;

/** Book geometry with printed gutters and a fixed marker-safe page frame. */
final class RoleBookLayout {
    /**
     * Applied on both sides of the left half, and again at the right edge of the letter area.
     */
    static final int SCREEN_MARGIN = 8;
    static final int PAGE_BUTTON_SIZE = 16;
    static final int HOTBAR_GAP = 8;
    static final int MARKER_GAP = 4;

    private RoleBookLayout() {
    }

    /**
     * The body rectangles are the page rectangles moved down to the shared text top and shortened
     * by one button height, so text stays clear of the navigation buttons.
     */
    record Layout(
        UiRect book,
        UiRect leftPage,
        UiRect rightPage,
        UiRect leftBody,
        UiRect rightBody,
        UiRect letterArea
    ) {
        /**
         * A button-sized square flush with the page bottom, in the right corner for next and the
         * left corner otherwise; a page with right 200 and bottom 150 gives a next button at
         * (184,134)-(200,150).
         */
        UiRect navigation(final UiRect page, final boolean next) {
            final int x = next ? page.right() - PAGE_BUTTON_SIZE : page.left();
            return new UiRect(x, page.bottom() - PAGE_BUTTON_SIZE, x + PAGE_BUTTON_SIZE, page.bottom());
        }
    }

    /** Screen-relative book whose bottom stays above the hotbar chrome. */
    static Layout calculate(final int width, final int height) {
        final int top = 22;
        final int cartouche = HotbarInventoryScreen.chromeBounds(width, height, HumanoidArm.RIGHT).top();
        // Clamping to top + 1 keeps the bottom below the top on very short screens, so the
        // available height is never below one.
        return calculateWithBottom(width, top, Math.max(top + 1, cartouche - HOTBAR_GAP), false);
    }

    /** Body-relative book whose page panels bottom with the hotbar. */
    static Layout calculateInBody(final int width, final int height) {
        final int top = 22;
        // Here the bottom comes from the body height rather than the hotbar chrome, and embedded
        // markers shrink the page inset.
        return calculateWithBottom(width, top, Math.max(top + 1, height - HOTBAR_GAP), true);
    }

    private static Layout calculateWithBottom(
        final int width,
        final int top,
        final int bottom,
        final boolean embeddedMarker
    ) {
        // Only the left half of the screen is used; width 640 leaves 320 - 16 = 304.
        final int availableWidth = Math.max(1, width / 2 - SCREEN_MARGIN * 2);
        final int availableHeight = Math.max(1, bottom - top);
        int bookWidth = availableWidth;
        // The book starts at full width with a 3:4 height; if that is too tall, the height is
        // fitted and the width derived back, e.g. width 304 gives 228, and a height limit of 180
        // turns that into 180 by min(304, 240) = 240.
        int bookHeight = Math.round(bookWidth * 3F / 4F);
        if (bookHeight > availableHeight) {
            bookHeight = availableHeight;
            bookWidth = Math.min(availableWidth, Math.round(bookHeight * 4F / 3F));
        }
        // The opening line needs an unquestionable center rather than nearly two pixels either side.
        if ((bookWidth & 1) != 0 && bookWidth > 1) {
            bookWidth--;
        }
        // Rounding the width first must not round the height past the available height.
        bookHeight = Math.min(availableHeight, Math.round(bookWidth * 3F / 4F));
        // Centres the book in the free area; integer division puts any odd leftover pixel on the
        // right or bottom side.
        final int bookLeft = SCREEN_MARGIN + (availableWidth - bookWidth) / 2;
        final int bookTop = top + (availableHeight - bookHeight) / 2;
        final UiRect book = new UiRect(bookLeft, bookTop, bookLeft + bookWidth, bookTop + bookHeight);
        final int bookCenter = bookLeft + bookWidth / 2;
        // Pages sit 16 pixels in from the book edge when markers are embedded and 20 otherwise;
        // the spine gap is 10 or 12 on each side.
        final int pageInset = 16 + (embeddedMarker ? 0 : MARKER_GAP);
        final int centerGap = 8 + (embeddedMarker ? 2 : 4);
        final UiRect leftPage = new UiRect(
            bookLeft + pageInset,
            bookTop + pageInset,
            bookCenter - centerGap,
            book.bottom() - pageInset);
        final UiRect rightPage = new UiRect(
            bookCenter + centerGap,
            bookTop + pageInset,
            book.right() - pageInset,
            book.bottom() - pageInset);
        // Both columns advance together, so neither may begin at a different marker-safe inset.
        final int textTop = bookTop + Math.max(pageInset, 27);
        final UiRect leftBody = new UiRect(leftPage.left(), textTop, leftPage.right(), leftPage.bottom() - PAGE_BUTTON_SIZE);
        final UiRect rightBody = new UiRect(rightPage.left(), textTop, rightPage.right(), rightPage.bottom() - PAGE_BUTTON_SIZE);
        // The letter area does not depend on the book: it spans the right half from y = 8 down to
        // the same bottom.
        final UiRect letterArea = new UiRect(width / 2 + SCREEN_MARGIN, 8, width - SCREEN_MARGIN, bottom);
        return new Layout(book, leftPage, rightPage, leftBody, rightBody, letterArea);
    }
}
